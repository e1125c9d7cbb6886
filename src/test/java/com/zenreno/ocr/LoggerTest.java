/*
 * Checks Logger's file rotation using a config whose maxlogfilesize is 0, under which each logged
 * message ends up alone in its file. ocr.log holds the latest message and ocr0.log to ocr4.log
 * hold the five before it, newest first. A second case blocks one rename and expects logging to go
 * on, with the error reported in the log.
 */
package com.zenreno.ocr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggerTest {
	@TempDir
	Path dir;

	@Test
	void rotationKeepsTheNewestFiveOldLogsInOrder() throws Exception {
		configure();
		for (int i = 1; i <= 8; i++)
			Logger.log(0, "msg" + i);

		assertEquals("msg8", message("ocr.log"));
		// After 8 messages, ocr0.log holds msg7 and ocr4.log holds msg3; msg1 and msg2 are gone.
		for (int i = 0; i < 5; i++)
			assertEquals("msg" + (7 - i), message("ocr" + i + ".log"));
		assertFalse(new File(dir.toFile(), "log/ocr5.log").exists());
	}

	@Test
	void aLogThatCannotBeRenamedIsReportedAndLoggingGoesOn() throws Exception {
		configure();
		Path log = dir.resolve("log");
		// A non-empty folder named ocr4.log sits where the oldest log would be renamed to.
		Files.createDirectories(log.resolve("ocr4.log/locked"));
		for (int i = 0; i < 4; i++)
			Files.writeString(log.resolve("ocr" + i + ".log"), "old");
		Files.writeString(log.resolve("ocr.log"), "full");

		assertDoesNotThrow(() -> Logger.log(0, "msg1"));
		assertEquals("msg1", message("ocr.log"));
		assertTrue(Files.readString(log.resolve("ocr0.log")).contains("ERROR: "));
	}

	private void configure() throws Exception {
		Path xml = dir.resolve("log.xml");
		Files.writeString(xml, "<config><ocr Name=\"ocr\"><logfile>" + dir.resolve("log/ocr.log")
				+ "</logfile><loglevel>0</loglevel><maxlogfilesize>0</maxlogfilesize></ocr></config>");
		Logger.setConfig(new Config(xml.toFile(), "ocr"));
	}

	private String message(String name) throws Exception {
		// Takes what follows the last colon in the whole file, so this works only while the file
		// holds one message.
		String line = Files.readString(dir.resolve("log").resolve(name), Charset.forName("windows-1250")).trim();
		return line.substring(line.lastIndexOf(':') + 1);
	}
}
