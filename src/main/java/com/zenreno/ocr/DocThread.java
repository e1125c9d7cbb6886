/*
 * Runs one document's processing on its own thread and reports whether that work is still running,
 * which document it holds and when it began. OCRMain uses these to skip documents already in
 * progress and to interrupt threads that run too long.
 */
package com.zenreno.ocr;

import com.zenreno.ocr.interfaces.IProcessor;
import com.zenreno.ocr.processors.Processor;

import java.util.Date;

public class DocThread extends Thread {
	private IProcessor processor=null;
	private Date startDate;
	
	public DocThread(DocumentItem doc, Config conf) {
		processor=new Processor(doc, conf);
	}

	public void run() {
		try{
			Logger.log(1, "Rozpocz\u00c4\u2122to przetwarzanie: "+processor.getDocId());
			startDate=new Date();
			processor.process();
		}
		catch(Exception e){
			Logger.logStackTrace(e);
		}
		// Clearing the processor, even after an exception, is what makes isActive return false and
		// getDocId return 0.
		processor=null;
	}

	protected void finalize()
	{
		processor=null;
	}

	
	public boolean isActive(){
		return processor!=null;
	}
	
	public int getDocId(){
		if (processor!=null)
			return processor.getDocId();
		
		return 0;
	}
	
	public Date getStartDate(){
		return startDate;
	}
	
	/**
	 * Compares elapsed milliseconds with the limit; e.g. a limit of 60 minutes gives 3 600 000 ms.
	 * Until run sets the start date, this never reports a timeout.
	 */
	public boolean isTimedout(int timeoutInMinutes){
		if (getStartDate()!=null){
			return (((new Date()).getTime() - getStartDate().getTime())>(timeoutInMinutes * 60 * 1000));
		}
		
		return false;
	}
}
