/*
 * Describes a unit of work that handles one document and reports that document's id.
 */
package com.zenreno.ocr.interfaces;

public interface IProcessor
{
    public void process();
	public int getDocId();
}
