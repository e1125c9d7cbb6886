/*
 * Entry point: loads the configuration section named on the command line, sets up logging and the
 * database connection, then polls forever. Each pass fetches the document list and starts a
 * DocThread for each document not held by a live thread. Before each start it waits while the live
 * count is at the configured maximum. The pass then updates the work time and sleeps out the rest
 * of the interval. The threads list and activeThreads are static state that isThreadWithDoc and
 * actualizeActiveThreads rebuild, dropping finished threads and interrupting timed-out ones.
 */
package com.zenreno.ocr;

import com.zenreno.ocr.interfaces.IDBConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class OCRMain {
	public static Config conf;
	private static IDBConnection conn=null;
	private static ArrayList<DocThread> threads=null;
	/**
	 * Live-thread count from the most recent scan; only the two scan methods reset and recount it.
	 */
	private static int activeThreads=0;
	
	public static void main(String[] args) {

		// One argument is the config file or -v. An optional second argument names the section;
		// without it Version.programName is used.
		if (args.length!=1 && args.length!=2){
			System.out.println("U\u0139\u013dycie: ocr <plik_konfiguracyjny> [<nazwa_sekcji_konfiguracyjnej>] | -v");
			System.exit(-1);
		}

		if (args[0].equals("-v")){
			System.out.println("OCR wersja: "+Version.version+" "+Version.dateCompile);
			System.exit(0);
		}

		
		String configFileName=args[0];
		String programName=Version.programName;
		
		if (args.length>1)
			programName=args[1];
		conf=new Config(new File(configFileName), programName);
		// The Config must be handed to the Logger before the first log call, because every Logger
		// method reads it.
		Logger.setConfig(conf);
		Logger.log(0, "################################################################");
		Logger.log(0, "Uruchomiono OCR wersja: "+Version.version+" "+Version.dateCompile);
		Logger.log(0, "################################################################");

		// nawi¹zanie po³¹czenia
		conn=conf.getConnection();
		
		threads=new ArrayList<DocThread>();
		
		while (true){
		
			Date d=new Date();
	
			// przetwarzanie
			try {
				processDocuments();
			} catch (Exception e) {
				Logger.logStackTrace(e);
			}
	
			try {
				// czsowe info o dzia³aniu
				if (conn!=null){
					conn.actualizeWorkTime();
				}

				// Subtracting the pass time keeps passes about interval seconds apart; e.g. an
				// interval of 30 and a 4 000 ms pass sleep 26 000 ms. A pass longer than the
				// interval starts the next one at once.
				long delay=(new Date()).getTime()-d.getTime();
				
				Logger.log(2, "Czas wykonania: "+ delay +" ms");

				if ((conf.getInterval()*1000-delay)>0)
					Thread.sleep(conf.getInterval()*1000-delay);
	
			} catch (InterruptedException e) {
				Logger.logStackTrace(e);
			}
		}
	}


	private static void processDocuments() throws Exception {
		DocumentItem docs[]=conn.getDocumentList();
		
		// Dropping finished threads first gives the limit check below a current count.
		actualizeActiveThreads();

		for (int i=0;i<docs.length;i++){
			// isThreadWithDoc also recounts activeThreads, so each document is checked against a
			// fresh count.
			if (!isThreadWithDoc(docs[i])){
				// kontrola iloœci wrz¹tków
				if (activeThreads>=conf.getMaxThreadsCount()){
					Logger.log(1, "Maksymalna ilo\u0139\u203a\u00c4\u2021 jednoczesnych w\u00c4\u2026tk\u0102\u0142w ("+conf.getMaxThreadsCount()+") przekroczona, oczekiwanie na zwolnienie w\u00c4\u2026tku dla dokumentu "+docs[i].getId());
					
					// Rescans every 100 ms, keeping the work time updated, until a thread
					// finishes. maxthreads must be at least 1, since with 0 this loop never exits.
					while (activeThreads>=conf.getMaxThreadsCount()){
						conn.actualizeWorkTime();
						Thread.sleep(100);
						actualizeActiveThreads();
					}
				}
				
				// uruchamia przetwarzanie
				
				processDocument(docs[i]);
			}
			else{
				Logger.log(1, "Kt\u0102\u0142ry\u0139\u203a z w\u00c4\u2026tk\u0102\u0142w przetwarza ju\u0139\u013d dokument "+docs[i].getId()+" - pomijam");
			}
		}
	}


	private static void processDocument(DocumentItem doc) {
		try {
			Logger.log(0, "Uruchamianie przetwarzania dla dokumentu: "+doc.getName()+" (id: "+doc.getId()+")");
			
			DocThread thread=new DocThread(doc, conf);
			// Adding the thread to the list is what lets later scans count it and skip its
			// document.
			threads.add(thread);
			thread.start();
		} catch (Exception e) {
			Logger.logStackTrace(e);
		}
	}


	/**
	 * Performs the same recount, removal and timeout interrupt as actualizeActiveThreads, and also
	 * matches by document id. A finished thread reports id 0, so it matches only a document whose
	 * id is 0.
	 */
	private static boolean isThreadWithDoc(DocumentItem doc) {
		boolean threadExist=false;

		Iterator<DocThread> it=threads.iterator();
		activeThreads=0;
		while (it.hasNext()){
			DocThread th=it.next();
			
			if (th.getDocId()==doc.getId())
				threadExist=true;
			
			if (th.isActive()){
				// interrupt only asks the thread to stop; it stays counted until its run clears
				// the processor.
				if (th.getStartDate()!=null && th.isTimedout(conf.getThreadTimeout())){
					Logger.log(1, "Zbyt d\u0139\u201augi czas dzia\u0139\u201aania w\u00c4\u2026tku - ko\u0139\u201ecz\u00c4\u2122 w\u00c4\u2026tek");
					th.interrupt();
				}
				activeThreads++;
			}
			else{
				Logger.log(6, "Usuwanie w\u00c4\u2026tku.");
				// Removing through the iterator avoids a ConcurrentModificationException during
				// the scan.
				it.remove();
			}
		}
		
		return threadExist;
	}


	private static int actualizeActiveThreads() {
		Iterator<DocThread> it=threads.iterator();

		activeThreads=0;
		while (it.hasNext()){
			DocThread th=it.next();
			
			if (th.isActive()){
				if (th.getStartDate()!=null && th.isTimedout(conf.getThreadTimeout())){
					Logger.log(1, "Zbyt d\u0139\u201augi czas dzia\u0139\u201aania w\u00c4\u2026tku - ko\u0139\u201ecz\u00c4\u2122 w\u00c4\u2026tek");
					th.interrupt();
				}
				activeThreads++;
			}
			else{
				Logger.log(6, "Usuwanie w\u00c4\u2026tku.");
				it.remove();
			}
		}
		return activeThreads;
	}
}
