/*
 * Runs the tesseract program on one document file and then waits for its text output. The input is
 * inputPath plus the document name, and the output base is outputPath plus the name without its
 * extension, to which tesseract adds .txt. On Windows the executable is taken from a tess folder
 * below the directory that holds ocr.jar in the working directory. On Linux or Unix, tesseract is
 * found on the PATH. After the process ends, the method polls once a second for the .txt file and
 * gives up after about 200 seconds.
 */
package com.zenreno.ocr;

import com.zenreno.ocr.interfaces.IDocumentItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class TessOCR {

	public void nonWrappOCR(String inputPath, String outputPath, IDocumentItem doc) {

		String fileName = doc.getName();

		ProcessBuilder pb = new ProcessBuilder();

		String osName = System.getProperty("os.name").toLowerCase();
		Logger.log(3, "INFO: Wykryty system: " + osName);

		// "ocr.jar" is seven characters, so cutting them from the absolute path leaves the working
		// directory with its trailing separator; e.g. /opt/app/ocr.jar gives /opt/app/.
		String path = new File("ocr.jar").getAbsolutePath();
		String berberisPath = path.substring(0, path.length() - 7);
		String slash = "";

		// The separator is taken from the path itself; a path containing neither kind leaves it
		// empty and logs only an error.
		if (berberisPath.indexOf("/") >= 0) {
			slash = "/";
		} else if (berberisPath.indexOf("\\") >= 0) {
			slash = "\\";
		} else {
			Logger.log(3, "ERROR: Slash/Backshalsh w sciezce jest nieprawidlowy.");
		}

		String exePath = "berberis_service" + slash + "bin" + slash + "ocr" + slash + "lib" + slash + "tess" + slash;

		// Adds a leading separator when the base does not end with one, so the two parts join into
		// one path.
		if (berberisPath.lastIndexOf(slash) != berberisPath.length() - 1) {
			exePath = slash + exePath;
			Logger.log(3, "INFO: Jezeli wystepuja problemy z serwerem OCR moga byc spowodowane sciezka w systemie: " + berberisPath);
		}

		Logger.log(3, " INFO: \u0139\u0161cie\u0139\u013dka dost\u00c4\u2122pu do serwera OCR: " + berberisPath);
		Logger.log(3, " INFO: \u0139\u0161cie\u0139\u013dka dost\u00c4\u2122pu do bibliotek OCR: " + berberisPath + exePath);

		String fPath = berberisPath + exePath + "tesseract";

		// These two strings are built only for logging; the command that runs is the argument list
		// given to the ProcessBuilder. The name must contain a dot: scan.png gives scan, while a
		// name without one makes lastIndexOf return -1 and substring throw.
		String cmdWindows = "\"" + fPath + "\" \"" + inputPath + fileName + "\" \"" + outputPath + fileName.substring(0, fileName.lastIndexOf(".")) + "\" -l POL";
		String cmdLinux = "tesseract " + "\"" + inputPath + fileName + "\" " + "\"" + outputPath + fileName.substring(0, fileName.lastIndexOf(".")) + "\" -l pol";

		if (osName.indexOf("linux") >= 0 || osName.indexOf("unix") >= 0) {
			Logger.log(6, "INFO: Run processor OCR (" + doc.getId() + "): " + cmdLinux);
			// argumenty przekazywane bezposrednio, bez interpretacji przez powloke
			pb.command("tesseract", inputPath + fileName, outputPath + fileName.substring(0, fileName.lastIndexOf(".")), "-l", "pol");
		} else if (osName.indexOf("windows") >= 0) {
			Logger.log(6, "INFO: Run processor OCR (" + doc.getId() + "): " + cmdWindows);
			pb.command(fPath, inputPath + fileName, outputPath + fileName.substring(0, fileName.lastIndexOf(".")), "-l", "POL");
		} else {
			Logger.log(3, "ERROR: Nie wykryto systemu operacyjnego. (" + doc.getId() +")");
			// Any other operating system ends the whole process with status 0, not just this
			// document.
			System.exit(0);
		}

		Process process = null;

		try {
			process = pb.start();

			StringBuilder output = new StringBuilder();
			// Standard output is read to the end before waitFor, so the child cannot stall on a
			// full output pipe.
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String line;
			while ((line = reader.readLine()) != null) {
				output.append(line + "\n");
			}

			int exitVal = process.waitFor();
			if (exitVal == 0) {
				Logger.log(3, " CONSOLE OUTPUT (" + doc.getId() + "): " + output);
			} else {
				Logger.log(3, " CONSOLE OUTPUT FAIL. (" + doc.getId() + ") ");
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		Logger.log(3, " INFO: Oczekiwanie na plik (" + doc.getId() + "): " + outputPath + fileName.substring(0, fileName.lastIndexOf(".")) + ".txt");
		int sleep = 0;

		// Waits even after a failed run, until the file appears or sleep passes 200, which is
		// about 201 seconds. An interrupt is printed but does not end the wait.
		while (!(new File(outputPath + fileName.substring(0, fileName.lastIndexOf(".")) + ".txt")).exists()) {

			sleep++;
			try {
				//co sekune informacja
				Logger.log(1, "Oczekiwanie na zakonczenie zadania przez processor OCR (" + doc.getId() + "): " + sleep + " sec .");
				Thread.sleep(1000);

				if (sleep > 200) {
					break;

				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
