/*
 * Holds the build constants printed by the -v option and at startup, plus the default
 * configuration section name.
 */
package com.zenreno.ocr;

public class Version {
	public final static String version="12.3.0.3 ";
	public final static String dateCompile="03.07.2025 13:26:49";
	
	public final static String programName="ocr";
}
