/*
 * Connects the OCR server to a PostgreSQL database through JDBC. The constructor opens one
 * Connection, which every method then shares, and registers a session with the database.
 * getDocumentList reads the rows of the configured view. getDocumentData reads a document's
 * content from the large object whose OID sits in the content column. saveDocument stores the
 * result as a new large object and points the view's output column at it. The two large-object
 * methods turn autocommit off and commit or roll back on their own, and autocommit stays off
 * afterwards. actualizeWorkTime stamps global_setting.ocr_work at most once per ten minutes, after
 * checking once per instance that this column exists.
 */
package com.zenreno.ocr.db;

import com.zenreno.ocr.Config;
import com.zenreno.ocr.DocumentItem;
import com.zenreno.ocr.Logger;
import com.zenreno.ocr.Version;
import com.zenreno.ocr.interfaces.IDBConnection;
import com.zenreno.ocr.interfaces.IDocumentItem;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.postgresql.core.BaseConnection;
import org.postgresql.largeobject.BlobOutputStream;
import org.postgresql.largeobject.LargeObject;
import org.postgresql.largeobject.LargeObjectManager;

public class PGSQLDBConnection implements IDBConnection
{
	private Connection conn = null;
	private Config conf = null;
    /**
     * Cached answer from the catalog check; it only means something once ocrWorkFieldChecked is
     * true.
     */
    private boolean ocrWorkFieldExists = false;
	private boolean ocrWorkFieldChecked = false;
    /**
     * Time of the last stamping attempt; null until the first call, so that first call always goes
     * ahead.
     */
    private Date ocrWorkFieldLastUpdate = null;
	
    /**
     * Returns false when the connection never opened (conn is still null) or has been closed; a
     * SQLException from isClosed is logged and also reported as false.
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
	 * Any failure is logged and swallowed. If opening the connection fails, conn stays null and
	 * callers learn of it only through isConnected.
	 */
	private void connectToPSQL(Config conf)
	{
		try
		{
			Logger.log(1,"U\u0139\u013dycie sterownika PostgreSQL.");
			Class.forName("org.postgresql.Driver");
			Logger.log(1,"\u0139\ufffd\u00c4\u2026czenie do bazy "+conf.getUrl()+" z u\u0139\u013dyciem u\u0139\u013dytkownika: "+conf.getLogin());
			conn = DriverManager.getConnection(conf.getUrl(), conf.getLogin(), conf.getPassword());
			
			// Poinformuj u¿ytkownika, ¿e zosta³ nawi¹zany kontakt z OCR'em
			PreparedStatement ps = conn.prepareStatement("SELECT session_add(?, ?, (SELECT id FROM worker WHERE administrator = -2 LIMIT 1))");
			ps.setString(1, Version.programName);
			ps.setString(2, Version.version);
			ps.execute();
		}
		catch (Exception ex)
		{
			Logger.logErr(0,"B\u0139\u201a\u00c4\u2026d nawi\u00c4\u2026zywania po\u0139\u201a\u00c4\u2026czenia z baz\u00c4\u2026 danych.");
			Logger.logStackTrace(ex);
		}
	}
	
	/**
	 * The connection is opened inside the constructor, and no exception escapes from it.
	 */
	public PGSQLDBConnection(Config conf)
	{
		this.conf = conf;
		connectToPSQL(conf);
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
	 * Zapisywanie czasu pracy serwera OCR
	 */
	public void actualizeWorkTime()
	{
		try
		{ 
			// Zapisywaæ czas nie czêœciej ni¿ co 10 min					
			if(ocrWorkFieldLastUpdate == null || (new Date().getTime() - ocrWorkFieldLastUpdate.getTime()) > 600000)
			{
				// The timestamp is set before the queries run, so a failed query is not retried
				// for another ten minutes. A call at t=0 ms runs, one at t=540000 is skipped, and
				// one at t=600001 runs again.
				ocrWorkFieldLastUpdate = new Date();
				
				// Sprawdzenie, czy istnieje pole ocr_work w global_setting
				if(!ocrWorkFieldChecked)
				{
					// Joins pg_attribute to pg_class to look for a column named ocr_work on the
					// relation global_setting; exists() always returns exactly one boolean row.
					PreparedStatement ps = conn.prepareStatement(
						"SELECT exists(SELECT pg_attribute.attrelid FROM pg_attribute, pg_class " +
						"WHERE pg_attribute.attrelid = pg_class.oid " +
						"AND pg_attribute.attname = 'ocr_work' AND pg_class.relname = 'global_setting') AS exists");
					
					ResultSet rs = ps.executeQuery();
					if(rs.next()) ocrWorkFieldExists = rs.getBoolean("exists");
					// The check happens once per instance, so a column added later is not seen
					// until a new connection object is created.
					ocrWorkFieldChecked = true;
					
					if(ocrWorkFieldExists) 
						Logger.log(2,"Istnieje pole global_setting.ocr_work - b\u00c4\u2122dzie zapisywany czas");
					else 
						Logger.log(2,"Nie istnieje pole global_setting.ocr_work - czas nie b\u00c4\u2122dzie zapisywany");
				}
				
				if(ocrWorkFieldExists) 
				{
					Logger.log(6,"Zapisywanie czasu do pola global_setting.ocr_work");
					// Only the global_setting row with the smallest id is stamped with the
					// database's now().
					PreparedStatement ps = conn.prepareStatement(
						"UPDATE global_setting SET ocr_work = now() WHERE id = " +
						"(SELECT id FROM global_setting ORDER BY id LIMIT 1)");	
					ps.execute();
				}
			}
		} 
		catch (SQLException ex) 
		{
			Logger.logStackTrace(ex);
		}
	}
	
	public DocumentItem[] getDocumentList() throws Exception
	{
		DocumentItem ret[] = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		int rows = 0;
		int i = 0;

		Logger.log(1,"Pobieranie listy dokument\u0102\u0142w...");
		// A scroll-insensitive cursor is needed because the result is walked twice: first to count
		// the rows for the array size, then, after rewinding, to build the items. An empty view
		// gives a zero-length array.
		ps = conn.prepareStatement("SELECT * FROM "+conf.view.getViewName()+" ORDER BY name ASC", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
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

	/**
	 * Large objects can only be read inside a transaction, which is why autocommit is switched
	 * off. The content column holds an OID, and the whole object is read in one call of size()
	 * bytes, stored in doc and returned. If no row matches, the transaction is rolled back and
	 * null is returned.
	 */
	public byte[] getDocumentData(IDocumentItem doc) throws SQLException
	{
		Logger.log(1,"Pobieranie dokumentu id = " + doc.getId());

		conn.setAutoCommit(false);
		ResultSet rs = conn.prepareStatement("SELECT "+conf.view.getContentFieldName()+" FROM "+conf.view.getViewName()+" WHERE id = "+doc.getId()).executeQuery();
		if(rs.next())
		{
			LargeObjectManager lobj = ((BaseConnection)conn).getLargeObjectAPI();
			// The column label is lowercased because PostgreSQL folds unquoted identifiers to
			// lower case in result metadata.
			int oid = rs.getInt(conf.view.getContentFieldName().toLowerCase());
			LargeObject obj = lobj.open(oid, LargeObjectManager.READ);
			byte buf[] = obj.read(obj.size());
			conn.commit();
			doc.setData(buf);
			return buf;
		}
		else
		{
			conn.rollback();
			return null;
		}
	}
	
	/**
	 * Creates a new large object, writes the document bytes into it, then sets the output column
	 * to the new OID and the name column to the document's name, all in one transaction. On any
	 * failure the error is logged, the transaction is rolled back and the caller is not told.
	 */
	public void saveDocument(IDocumentItem doc)
	{
		try
		{
			Logger.log(1,"Zapisywanie dokumentu id = " + doc.getId() + " do bazy.");

			conn.setAutoCommit(false);
			LargeObjectManager lobj = ((BaseConnection)conn).getLargeObjectAPI();
			int oid = lobj.create();
			LargeObject obj = lobj.open(oid);

			BlobOutputStream os = new BlobOutputStream(obj);
			os.write(doc.getData());
			os.close();
			// The OID is cast to the lo type for the output column; only the name is bound as a
			// parameter.
			String q = "UPDATE "+conf.view.getViewName()+" SET "+conf.view.getOutputFieldName()+" = CAST('"+oid+"' AS lo)"
				+ ", name = ?"
				+ " WHERE id = " + doc.getId();
			PreparedStatement ps = conn.prepareStatement(q);
			ps.setString(1, doc.getName());
			ps.execute();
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
