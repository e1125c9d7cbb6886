/*
 * Loads one named section of an XML configuration file into fields that the rest of the program
 * reads through getters. The constructor parses the file into a DOM tree and finds the first "ocr"
 * child of the root whose Name attribute matches the section name, ignoring case. It then sends
 * each child element, by tag name, to a setter or to the nested View and ProcessorFiles loaders,
 * taking an element's value from parseText. getConnection later picks a connection class from the
 * loaded URL. Any failure while loading ends the process.
 */
package com.zenreno.ocr;

import com.zenreno.ocr.db.PGSQLDBConnection;
import com.zenreno.ocr.db.SQLSDBConnection;
import com.zenreno.ocr.interfaces.IDBConnection;

import java.io.File;
import java.io.FileInputStream;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Config {
	private String url;
	private String login;
	private String password;
	private String logfile;
	private int logLevel;
	private long maxLogfileSize;
	private int interval;
	private int maxThreadsCount;
	/**
	 * Kept when the section has no threadtimeout element.
	 */
	private int threadTimeout=60;	// czas w minutach po którym wyrzuca w¹tek
	
	
	/**
	 * Holds a view name and two field names, which default to content and output until a view
	 * element supplies its own.
	 */
	public class View{
		private String viewName;
		private String contentFieldName="content";
		private String outputFieldName="output";
		
		/**
		 * Child elements other than name, content and output are ignored, as are whitespace text
		 * nodes between them. A repeated element overwrites the earlier value.
		 */
		public void LoadViewConf(Node viewNode){
			
			for (int i=0;i<viewNode.getChildNodes().getLength();i++){
				Node node=viewNode.getChildNodes().item(i);
				
				if (node.getNodeName().equals("name")){
					view.setViewName(parseText(node));
				}
				else if (node.getNodeName().equals("content")){
					view.setContentFieldName(parseText(node));
				}
				else if (node.getNodeName().equals("output")){
					view.setOutputFieldName(parseText(node));
				}
			}
		}

		public String getViewName() {
			return viewName;
		}

		public void setViewName(String viewName) {
			this.viewName = viewName;
		}

		public String getContentFieldName() {
			return contentFieldName;
		}

		public void setContentFieldName(String contentFieldName) {
			this.contentFieldName = contentFieldName;
		}

		public String getOutputFieldName() {
			return outputFieldName;
		}

		public void setOutputFieldName(String outputFieldName) {
			this.outputFieldName = outputFieldName;
		}
	}

	/**
	 * Klasa parametrów zadañ przetwarzaj¹cych bêd¹cych w trybie plikowym
	 */
	public class ProcessorFiles{
		private String outPath;
		private String inPath;

		/**
		 * Reads only outpath and inpath children; both paths stay null when the element is absent.
		 */
		public void LoadProcessorConf(Node processorNode){

			for (int i=0;i<processorNode.getChildNodes().getLength();i++){
				Node node=processorNode.getChildNodes().item(i);

				if (node.getNodeName().equals("outpath")){
					processorFiles.setOutPath(parseText(node));
				}
				else if (node.getNodeName().equals("inpath")){
					processorFiles.setInPath(parseText(node));
				}
			}
		}

		public String getInPath() {
			return inPath;
		}

		public void setInPath(String inPath) {
			this.inPath = inPath;
		}

		public String getOutPath() {
			return outPath;
		}

		public void setOutPath(String outPath) {
			this.outPath = outPath;
		}
	}

	/**
	 * Created with the Config so that callers get default field names or null paths even when the
	 * section has no view or processor element.
	 */
	public View view=new View();
	public ProcessorFiles processorFiles =new ProcessorFiles();


	
	
	
	
	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public int getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	public String getLogfile() {
		return logfile;
	}
	
	public void setMaxLogfileSize(long maxLogfileSize) {
		this.maxLogfileSize = maxLogfileSize;
	}

	public long getMaxLogfileSize() {
		return maxLogfileSize;
	}

	public void setLogfile(String logfile) {
		this.logfile = logfile;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	
	
	public int getMaxThreadsCount() {
		return maxThreadsCount;
	}

	public void setMaxThreadsCount(int maxThreadsCount) {
		this.maxThreadsCount = maxThreadsCount;
	}

	public int getThreadTimeout() {
		return threadTimeout;
	}

	public void setThreadTimeout(int threadTimeout) {
		this.threadTimeout = threadTimeout;
	}

	public Config(File file, String configsection) {
		
		try{
			InputSource is = new InputSource(new FileInputStream(file));
			DOMParser domParser=new DOMParser();
			// External general and parameter entities and the external DTD are switched off, so
			// parsing reads only the given file.
			domParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			domParser.parse(is);
			Document doc=domParser.getDocument();
			Element docEle=doc.getDocumentElement();
			NodeList nl=docEle.getChildNodes();
			int i;
			// After this loop i is the matching index, or nl.getLength() when no ocr element
			// matched.
			for (i=0;i<nl.getLength();i++){
				if (nl.item(i).getNodeName().equals("ocr") && nl.item(i).getAttributes().getNamedItem("Name").getNodeValue().equalsIgnoreCase(configsection))
					break;
			}
			// NodeList.item returns null for an index equal to the length. An unmatched section
			// therefore leaves every field at its default instead of failing; e.g. with three root
			// children and no match, i ends at 3 and item(3) is null.
			if (nl.item(i)!=null){
				nl=nl.item(i).getChildNodes();
	
				for (i=0;i<nl.getLength();i++){
					Node nn=nl.item(i);
					
					if (nn.getNodeName().equals("url")){
						setUrl(parseText(nn));
					}
					else if(nn.getNodeName().equals("login")){
						setLogin(parseText(nn));
					}
					else if(nn.getNodeName().equals("password")){
						setPassword(parseText(nn));
					}
					else if(nn.getNodeName().equals("logfile")){
						setLogfile(parseText(nn));
					}
					else if(nn.getNodeName().equals("loglevel")){
						// Integer.parseInt throws on non-numeric text, including surrounding
						// whitespace kept by parseText. The catch below then ends the program.
						setLogLevel(Integer.parseInt(parseText(nn)));
					}
					else if(nn.getNodeName().equals("maxlogfilesize")){
						setMaxLogfileSize(Long.parseLong(parseText(nn)));
					}
					else if (nn.getNodeName().equals("interval")){
						setInterval(Integer.parseInt(parseText(nn)));
					}
					else if (nn.getNodeName().equals("maxthreads")){
						setMaxThreadsCount(Integer.parseInt(parseText(nn)));
					}
					else if (nn.getNodeName().equals("threadtimeout")){
						setThreadTimeout(Integer.parseInt(parseText(nn)));
					}
					else if (nn.getNodeName().equals("view")){
						view.LoadViewConf(nn);
					}
					else if (nn.getNodeName().equals("processor")){
						// Goes through the outer method, which checks the processor's type
						// attribute first.
						LoadProcessorConf(nn);
					}
				}
			}
		}
		catch(Exception e){
			// Exits with status -10, before OCRMain has handed this Config to the Logger, so a
			// missing file or a bad number is reported only on standard error.
			e.printStackTrace();
			System.exit(-10);
		}
	}

	/**
	 * Only a processor whose type attribute equals file, ignoring case, is loaded into
	 * processorFiles; other types are skipped.
	 */
	private void LoadProcessorConf(Node nn) {
		if (nn.getAttributes().getNamedItem("type").getNodeValue().equalsIgnoreCase("file"))
			processorFiles.LoadProcessorConf(nn);
	}

	/**
	 * Joins only the direct children of type TEXT_NODE. CDATA sections, comments and nested
	 * elements add nothing, whitespace is kept as written, and an empty element yields an empty
	 * string.
	 */
	private String parseText(Node node) {
		StringBuffer st=new StringBuffer();
		
		NodeList nl=node.getChildNodes();
		
		for (int i=0;i<nl.getLength();i++){
			Node n=nl.item(i);
			if (n.getNodeType()==Node.TEXT_NODE){
				st.append(n.getNodeValue());
			}
		}
		return st.toString();
	}
	
	/**
	 * A URL starting with jdbc:postgresql: gives a PGSQLDBConnection and one starting with
	 * jdbc:sqlserver: gives an SQLSDBConnection, both built from this Config. Any other prefix, or
	 * no url element, returns null.
	 */
	public IDBConnection getConnection(){
		IDBConnection conn=null;
		if (getUrl()!=null){
			if (getUrl().startsWith("jdbc:postgresql:"))
				conn=new PGSQLDBConnection(this);
			else if (getUrl().startsWith("jdbc:sqlserver:"))
				conn=new SQLSDBConnection(this);
		}
		
		return conn;
	}
}
