/*
 * Appends timestamped lines to the log file named in the shared Config and rotates that file when
 * it grows past the configured size. setConfig must be called before any log method, since each
 * one reads the static config. Every write first runs checkLogfile, which shifts older numbered
 * files up by one, keeps at most five, and renames the current file to index 0 so that logging
 * continues in a new file.
 */
package com.zenreno.ocr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

public class Logger {
	static File logFile;
	static Config config;
	/**
	 * Set during a check so that logErr calls made from inside checkLogfile return at once instead
	 * of starting a second rotation.
	 */
	static boolean checking;


	public static Config getConfig() {
		return config;
	}


	public static void setConfig(Config config) {
		Logger.config = config;
	}


	public static void checkLogfile(){
		
		if (checking)
			return;
		if (config.getLogfile()!=null)
			logFile=new File(config.getLogfile());
		checking=true;
		try{
			if (!logFile.getParentFile().isDirectory()){
				System.out.println("Tworzenie folderu: "+logFile.getParentFile().getAbsolutePath());
				logFile.getParentFile().mkdir();
			}
	
			// The limit is in megabytes; e.g. maxlogfilesize 10 rotates once the file passes 10
			// 485 760 bytes, and a limit of 0 rotates any non-empty file.
			if (logFile.length()>(config.getMaxLogfileSize()*1024*1024)){
				// zmieñ nazwy starych logfajlów
				if (logFile.getParentFile().isDirectory()){
					File logFiles[]=logFile.getParentFile().listFiles(new FilenameFilter() {
						public boolean accept(File dir, String name) {
							// Accepts the base name followed by one digit and .log; for app.log
							// that means app0.log to app9.log.
							if (name.matches(logFile.getName().substring(0, logFile.getName().lastIndexOf(".log"))+"[0-9].log"))
								return true;
							return false;
						}
					});
					// Sorting by name puts index 0 first, so array position equals the digit when
					// the numbers have no gaps.
					Arrays.sort(logFiles);
					
					int start=logFiles.length;
					// Deletes everything past the fourth sorted file and renames only the first
					// four. With the current file then becoming index 0, at most five numbered
					// files remain.
					if (logFiles.length>=5){
						for (int j=4;j<logFiles.length;j++)
							logFiles[j].delete();
						
						start=4;
					}
					
					// Renames from the highest index down so that each target name is free first;
					// e.g. app1.log becomes app2.log before app0.log becomes app1.log. The new
					// name drops the one digit before .log and appends i+1.
					for (int i=start-1;i>= 0;i--){
						if (!logFiles[i].renameTo(new File(logFiles[i].getPath().substring(0, logFiles[i].getPath().lastIndexOf(".log")-1)+(i+1)+".log"))){
							logErr(0, "Nie mo\u010f\u017c\u02ddna zmieni\u010f\u017c\u02dd nazwy pliku logow "+logFiles[i]);
						}
					}
				}
	
				if (!logFile.renameTo(new File(logFile.getPath().substring(0, logFile.getPath().lastIndexOf(".log"))+"0.log")))
					logErr(0, "Nie mo\u010f\u017c\u02ddna zmieni\u010f\u017c\u02dd nazwy pliku logow "+logFile);
				
				logFile=new File(config.getLogfile());
			}
		}
		catch(Exception e){
		}
		finally{
			checking=false;
		}
	}

	
	
	public static synchronized void log(int logLevel, String logText){
		checkLogfile();
		
		// A message is written when its level is at or below the configured level. With no log
		// file every level passes here, but savelog then writes nothing.
		if ((config.getLogfile()==null) || (logLevel<=config.getLogLevel())){
			savelog((DateFormat.getDateTimeInstance()).format(new Date())+":"+logText+"\n");
		}
	}

	public static synchronized void logErr(int logLevel, String errorText){
		checkLogfile();
		
		if (logLevel<=config.getLogLevel())
			savelog((DateFormat.getDateTimeInstance()).format(new Date())+": ERROR: "+errorText+"\n");
	}
	
	public static void savelog(String logText){
		if (config.getLogfile()!=null){
			logFile=new File(config.getLogfile());
			try {
				checkLogfile();
				Charset charset = Charset.forName("windows-1250");
				// Opens the file in append mode for each message and writes it in windows-1250.
				OutputStreamWriter out=new OutputStreamWriter(new FileOutputStream(logFile, true), charset);
				out.write(logText,0,logText.length());
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * The exception text goes out at level 0 and each stack frame at level 1, so a configured
	 * level of 0 records only the exception line.
	 */
	public static synchronized void logStackTrace(Exception ex){
		logErr(0, ex.toString());

		for (int i=0;i<ex.getStackTrace().length;i++)
			logErr(1, "\t"+ex.getStackTrace()[i].toString());
	}

}
