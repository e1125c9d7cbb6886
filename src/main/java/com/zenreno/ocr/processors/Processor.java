/*
 * Runs one document through OCR by way of the file system. It fetches the content from the
 * database, writes it to the output folder under the document's name and hands it to TessOCR. It
 * then polls the input folder every two seconds until a file with the same base name appears. That
 * file is saved back to the database as the document's result under its own name, and matching
 * files are removed from the input folder. The connection comes from Config and is closed in
 * finalize if still open.
 */
package com.zenreno.ocr.processors;

import com.zenreno.ocr.Config;
import com.zenreno.ocr.DocumentItem;
import com.zenreno.ocr.Logger;
import com.zenreno.ocr.TessOCR;
import com.zenreno.ocr.interfaces.IDBConnection;
import com.zenreno.ocr.interfaces.IDocumentItem;
import com.zenreno.ocr.interfaces.IProcessor;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;

public class Processor implements IProcessor
{
	private IDocumentItem doc = null;
	private IDBConnection conn = null;
	private Config conf = null;

	public Processor(DocumentItem doc, Config conf)
	{
		this.doc = doc;
		this.conf = conf;
		conn = conf.getConnection();
	}

	protected void finalize()
	{
		if(conn.isConnected()) conn.Close(); 
	}
	/**
	 * Overwrites any existing file. An I/O error is only logged, so process still goes on to start
	 * OCR.
	 */
	private void saveFile(byte[] b,String path)
	{
		try
		{
			Logger.log(1,"Zapysywanie dokumentu id = " + doc.getId() + " do pliku " + path);
			File f = new File(path);
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(b);
			fos.flush();fos.close();fos = null;f = null;
		}
		catch (IOException ex)
		{
			Logger.logStackTrace(ex);
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, and Path.startsWith compares whole
	 * components. With base "/out": "a.pdf" gives true; "../etc/x" resolves to /etc/x and gives
	 * false; "." gives false because it equals the folder itself; a sibling "/out2/a" gives false.
	 */
	private boolean isInsideFolder(String base, String name)
	{
		try
		{
			File dir = new File(base + "/").getCanonicalFile();
			File target = new File(base + "/" + name).getCanonicalFile();
			return !target.equals(dir) && target.toPath().startsWith(dir.toPath());
		}
		catch (IOException ex)
		{
			Logger.logStackTrace(ex);
			return false;
		}
	}

	/**
	 * The buffer is sized from the file length and filled with readFully. On any I/O error null is
	 * returned, and process takes that as a reason to stop without saving.
	 */
	private byte[] loadFile(String path)
	{
		byte[] buf = null;
		try
		{
			Logger.log(1,"Odczytywanie dokumentu id = " + doc.getId() + " z pliku " + path);
			File f = new File(path);
			FileInputStream fis = new FileInputStream(f);
			buf = new byte[(int) f.length()];
			new DataInputStream(fis).readFully(buf);
			fis.close();fis = null;f = null;
		}
		catch (IOException ex)
		{
			Logger.logStackTrace(ex);
			buf = null;
		}
		return buf;
	}


	public void process()
	{
		try
		{
			// The return value is not used; getDocumentData has already put the content on doc.
			conn.getDocumentData(doc);
			if(!isInsideFolder(conf.processorFiles.getOutPath(), doc.getName()))
			{
				Logger.logErr(0, "Nazwa dokumentu id = " + doc.getId() + " wskazuje poza folder wyjsciowy: " + doc.getName());
				return;
			}
			saveFile(doc.getData(), conf.processorFiles.getOutPath() + "/" + doc.getName());
			new TessOCR().nonWrappOCR(conf.processorFiles.getOutPath() + "/", conf.processorFiles.getInPath() + "/", doc);
			// Okresl nazwe pliku, ktory powinien pojawic sie w katalogu "in"
			String fileName = null;
			while (fileName==null)
			{
				// Thread.interrupted clears the flag when it checks it. An interrupt that arrives
				// during sleep instead throws InterruptedException, which is caught below.
				if(Thread.interrupted())
				{
					Logger.log(1, this.getDocId() + ": interrupted");
					return;
				}
				Thread.sleep(2000);
				fileName = checkForFile(conf.processorFiles.getInPath(),doc);
			}
			// Zapisywanie do bazy
			DocumentItem doc2 = new DocumentItem((DocumentItem)doc); // Kopiowanie wï¿½aï¿½ciwoï¿½ci
			doc2.setName(fileName);
			// The result is read from the input folder under the name that checkForFile found.
			doc2.setData(loadFile(conf.processorFiles.getInPath()+"/"+fileName));
			// When loading fails, this returns before the save, the file deletion and the final
			// log.
			if(doc2.getData() == null) return;
			conn.saveDocument(doc2);
			// Usuniï¿½cie pliku z katalogu "in"
			deleteFile(conf.processorFiles.getInPath(),doc2);
		}
		catch (SQLException ex)
		{
			Logger.logStackTrace(ex);	
		}
		catch (InterruptedException ex)
		{
			Logger.logStackTrace(ex);
		}
		
		// Also reached after a SQLException or an interrupt during sleep, so it does not mean the
		// result was saved.
		Logger.log(1,"Przetwarzanie zako\u0139\u201eczone: " + doc.getId());
	}

	/**
	 * Zwraca nazwÄ™ pliku (z katalogu "in"), ktÃ³ry ma zostaÄ‡ zapisany do bazy.
	 * Nazwa skÅ‚ada siÄ™ z nazwy dokurmentu i rozszerzenia przechowanego w
	 * bazie.
	 * Przyk³ad: dla pliku "test.doc", ktÃ³ry w bazie powinien byÄ‡ w formacie
	 * JPG zwinross zostanie "test.jpg".
	 * 
	 * @param folderPath ï¿½ï¿½cieï¿½ka do folderu "in"
	 * @param doc Obiekt zawiereajÂ¹cy informacjÃª na temat dokumentu
	 * @return Nazwa pliku do zaÅ‚adowania
	 */
	private String checkForFile(String folderPath,IDocumentItem doc)
	{
		String ret = null;
		boolean exists = false;

		Logger.log(1,"Przeszukiwanie folderu: " + folderPath);
		// Wyciï¿½cie rozszerzenia pliku
		String name = doc.getName().substring(0, doc.getName().lastIndexOf("."));
		File f = new File(folderPath);
		String list[] = f.list();

		if(list.length > 0) Logger.log(1,"Ilo\u0139\u203a\u00c4\u2021 plik\u0102\u0142w w folderze: " + list.length);
		int i = 0;
		while(ret==null && i<list.length)
		{

			// For "scan.tif" with due format "txt", only "scan.txt" matches, in any letter case.
			// With an empty due format, any "scan.*" matches, such as "scan.pdf". The first match
			// in the order File.list returns wins.
			if(doc.getDueFormat().length()>0)
				exists = list[i].equalsIgnoreCase(name+"."+doc.getDueFormat()); // Szukaj z wyszczegÃ³lnieniem rozszerzenia
			else
				exists = list[i].toLowerCase().startsWith(name.toLowerCase()+"."); // Lapie wszelkie rozszerzenia
			if(exists) ret = list[i];
			i++;
		}
		f = null;
		list = null;
		if(ret!=null) Logger.log(1,"Istnieje plik pasuj\u00c4\u2026cy do "+name+": "+ret);
		return ret;
	}


	private void deleteFile(String folderPath,IDocumentItem doc)
	{
		boolean exists = false;
		// Called with the found file's name, so "scan.txt" gives base "scan". The match here is
		// case-sensitive, unlike in checkForFile, and removes every file starting with "scan.",
		// for example "scan.tar.gz" too; results of delete are ignored.
		String name = doc.getName().substring(0, doc.getName().lastIndexOf("."));
		File f = new File(folderPath);
		String list[] = f.list();
		File fn = null;
		if(list.length > 0) Logger.log(1,"Ilo\u0139\u203a\u00c4\u2021 plik\u0102\u0142w w folderze: " + list.length);
		int i = 0;
		while(i<list.length)
		{
			exists = list[i].startsWith(name+".");
			if(exists)
			{
				Logger.log(1,"Usuwanie pliku: "+folderPath+"/"+list[i]);
				fn = new File(folderPath+"/"+list[i]);
				fn.delete();
			}
			i++;
		}
		fn = null;
		f = null;
		list = null;
	}

	public int getDocId() {
		return this.doc.getId();
	}
}
