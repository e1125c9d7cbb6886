/*
 * Holds one document's id, name, status and target format, built from a database row or copied
 * from another item. The row constructor first scans the column names, so a query without format
 * or status columns leaves the format empty and the status 0 instead of failing.
 */
package com.zenreno.ocr;

import com.zenreno.ocr.interfaces.IDocumentItem;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DocumentItem implements IDocumentItem {
	private int id;
	private String name;
	private int status;
	private String dueFormat="";
	private byte[] data=null; 
	
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
	
	public String getDueFormat() {
		return dueFormat;
	}

	/**
	 * Null becomes an empty string and one leading dot is dropped; e.g. ".pdf" is stored as "pdf",
	 * and "..pdf" as ".pdf".
	 */
	public void setDueFormat(String dueFormat) {
		this.dueFormat = dueFormat;
		if (this.dueFormat==null)
			this.dueFormat="";
		
		if (this.dueFormat.startsWith("."))
			this.dueFormat=this.dueFormat.substring(1);
	}

	public DocumentItem(ResultSet rs) throws SQLException{
		boolean formatExists=false;
		boolean statusExists=false;

		// JDBC column indexes start at 1, so the loop runs from 1 to the column count inclusive.
		for (int i=1;i<=rs.getMetaData().getColumnCount();i++){
			formatExists|=rs.getMetaData().getColumnName(i).equalsIgnoreCase("format");
			statusExists|=rs.getMetaData().getColumnName(i).equalsIgnoreCase("status");
		}

		this.id=rs.getInt("id");
		this.name=rs.getString("name");
		
		if (formatExists)
			setDueFormat(rs.getString("format"));
		
		if (statusExists)
			this.status=rs.getInt("status");
	}
	
	/**
	 * Copies id, name, status and format but not data, which stays null in the new item.
	 */
	public DocumentItem(DocumentItem item){
		this.id=item.id;
		this.name=item.name;
		this.status=item.status;
		this.dueFormat=item.dueFormat;
	}
}
