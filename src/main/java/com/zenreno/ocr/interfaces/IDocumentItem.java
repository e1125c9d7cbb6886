/*
 * Describes one document as a bean: its database id, its file name, the file extension its result
 * is expected in, and its content bytes.
 */
package com.zenreno.ocr.interfaces;

public interface IDocumentItem
{
    public int getId();
    public void setId(int id);
	public String getName();
	public void setName(String name);
	public String getDueFormat();	
	public void setDueFormat(String dueFormat);	
	public byte[] getData();
	public void setData(byte[] data);	
}
