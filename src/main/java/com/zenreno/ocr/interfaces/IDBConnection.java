/*
 * Defines the database operations that document processing relies on: checking and closing the
 * connection, listing documents, fetching content, saving results and refreshing the work time.
 */
package com.zenreno.ocr.interfaces;

import com.zenreno.ocr.DocumentItem;

import java.sql.SQLException;

public interface IDBConnection
{
    void Close();
	void actualizeWorkTime();
	boolean isConnected();
	DocumentItem[] getDocumentList() throws Exception;
	byte[] getDocumentData(IDocumentItem doc) throws SQLException;
	void saveDocument(IDocumentItem doc);
}
