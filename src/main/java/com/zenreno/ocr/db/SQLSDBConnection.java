/*
 * Implements the same database contract against Microsoft SQL Server through JDBC. Here the
 * connection is opened without registering a session, content is read as a JDBC Blob, and the
 * result is written back as a byte array inside a transaction. actualizeWorkTime does nothing, and
 * all methods share the single Connection opened by the constructor.
 */
package com.zenreno.ocr.db;

import com.zenreno.ocr.Config;
import com.zenreno.ocr.DocumentItem;
import com.zenreno.ocr.Logger;
import com.zenreno.ocr.interfaces.IDBConnection;
import com.zenreno.ocr.interfaces.IDocumentItem;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SQLSDBConnection implements IDBConnection
{
	private Connection conn = null;
	private Config conf = null;
	
	/**
	 * Unlike the PostgreSQL variant, this only opens the connection. A failure is logged and
	 * leaves conn null.
	 */
	private void connectToSQLServer(Config conf)
	{
		try
		{
			Logger.log(1,"U\u0139\u013dycie sterownika MS SQL Server.");
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			Logger.log(1,"\u0139\ufffd\u00c4\u2026czenie do bazy "+conf.getUrl()+" z u\u0139\u013dyciem u\u0139\u013dytkownika: "+conf.getLogin());
			conn = DriverManager.getConnection(conf.getUrl(), conf.getLogin(), conf.getPassword());
		}
		catch (Exception ex)
		{
			Logger.logErr(0,"B\u0139\u201a\u00c4\u2026d nawi\u00c4\u2026zywania po\u0139\u201a\u00c4\u2026czenia z baz\u00c4\u2026 danych.");
			Logger.logStackTrace(ex);
		}
	}
	
	public SQLSDBConnection(Config conf)
	{
		this.conf = conf;
		connectToSQLServer(conf);
	}

    public void Close()
    {
    	try 
    	{
			conn.close();
		} 
    	catch (SQLException ex) 
		{
    		Logger.logStackTrace(ex);
		}
    }
	/**
	 * Zapisywanie czasu pracy serwera OCR.
	 * W SQL Server zapisywanych tu metod nie stosuje siê.
	 */
	public void actualizeWorkTime()
	{
	}

	/**
	 * Reports false when conn is null or closed; a SQLException is logged and treated as not
	 * connected.
	 */
	public boolean isConnected()
    {
    	boolean ret = false;
    	try
    	{
    		if(conn==null)
    			ret = false;
    		else
    			ret = !conn.isClosed();
    	}
    	catch (SQLException ex) 
    	{
    		Logger.logStackTrace(ex);
		}
    	return ret;
    }

	/**
	 * Selects only id, name and format, so DocumentItem is built from those three columns. The two
	 * passes over the cursor count the rows first, then fill an array of exactly that size.
	 */
	public DocumentItem[] getDocumentList() throws Exception
	{
		DocumentItem ret[] = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		int rows = 0;
		int i = 0;

		Logger.log(1,"Pobieranie listy dokument\u0102\u0142w...");
		// Uwaga: ww wywolaniu podano parametry (...SCROLL_INSENSITIVE, CONCUR_READ_ONLY)
		// aby umożliwić przesuwanie kursora w wynikach wykonania statementu
		ps = conn.prepareStatement("SELECT id, name, format FROM "+conf.view.getViewName()+" ORDER BY name ASC",
				ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);
		rs = ps.executeQuery();
		// Obliczenie iloœci wierszy (dokumentów)
		rs.beforeFirst();
		while(rs.next()) rows++;

		Logger.log(1,"Pobrano "+rows+" dokument\u0102\u0142w.");
        ret = new DocumentItem[rows];
        
        // Wype³nienie listy dokumentów
        rs.beforeFirst();
		while(rs.next())
		{
			ret[i] = new DocumentItem(rs);
			i++;
		}
		return ret;
	}

	public byte[] getDocumentData(IDocumentItem doc) throws SQLException
	{
		Logger.log(1,"Pobieranie dokumentu id = " + doc.getId());

		// The autocommit mode is left unchanged here; the content column is read directly as a
		// Blob rather than through an OID.
		ResultSet rs = conn.prepareStatement("SELECT "+conf.view.getContentFieldName()+" FROM "+conf.view.getViewName()+" WHERE id = "+doc.getId()).executeQuery();
		if(rs.next())
		{
			Blob blob = rs.getBlob(conf.view.getContentFieldName());
			int blobLength = (int) blob.length();  
			// Blob positions start at 1, so this reads the whole value; its length is cast to int
			// for getBytes.
			byte[] buf = blob.getBytes(1, blobLength);
			doc.setData(buf);
				
			return buf;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Binds the result bytes and the new name as parameters, with the id appended to the SQL text.
	 * The update is committed, or on failure logged and rolled back without rethrowing.
	 */
	public void saveDocument(IDocumentItem doc)
	{
		try
		{
			Logger.log(1,"Zapisywanie dokumentu id = " + doc.getId() + " do bazy.");

			conn.setAutoCommit(false);
			PreparedStatement ps = conn.prepareStatement("UPDATE "+conf.view.getViewName()+" SET "+conf.view.getOutputFieldName()+" = ?"
					 + ", name = ?"
						+ " WHERE id = " + doc.getId());
			
			ps.setBytes(1, doc.getData());
			ps.setString(2, doc.getName());
			ps.executeUpdate();
			conn.commit();
		}
		catch (Exception ex)
		{
			Logger.logStackTrace(ex);
			try
			{
				conn.rollback();
			}
			catch (SQLException exc)
			{
				Logger.logStackTrace(exc);
			}
		}
	}

}
