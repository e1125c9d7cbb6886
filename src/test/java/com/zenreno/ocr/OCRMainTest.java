/*
 * Runs OCRMain in a child JVM inside a temporary folder and checks its exit codes and its work
 * against a database. Each database test builds a fresh ocr_test database and schema. runJob then
 * fills the documents table, writes a config pointed at ocr_test, starts the server, and polls the
 * table and the log until the expected results appear or two minutes pass.
 */
package com.zenreno.ocr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OCRMainTest {
	/**
	 * Passed to the child JVM so it finds OCRMain and the JDBC drivers.
	 */
	private static final String CLASSPATH = System.getProperty("java.class.path");

	@TempDir
	Path dir;

	/** OCRMain in a child JVM, as the program is started, working in dir */
	private Process ocr(String classpath, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", classpath, OCRMain.class.getName()));
		cmd.addAll(List.of(args));
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
	}

	private String output(Process p) throws Exception {
		// Reads until the child closes its output, which happens when it exits, and decodes it
		// with the platform charset.
		return new String(p.getInputStream().readAllBytes());
	}

	@Test
	void versionUsageAndMissingConfig() throws Exception {
		Process p = ocr(CLASSPATH, "-v");
		assertTrue(output(p).startsWith("OCR wersja: " + Version.version));
		assertEquals(0, p.waitFor());

		p = ocr(CLASSPATH);
		assertTrue(output(p).contains("ocr <plik_konfiguracyjny> [<nazwa_sekcji_konfiguracyjnej>] | -v"));
		// Without arguments the exit code is 255; when the named config file does not exist it is
		// 246.
		assertEquals(255, p.waitFor());

		assertEquals(246, ocr(CLASSPATH, "missing.xml").waitFor());
	}

	@Test
	void postgresqlJob() throws Exception {
		try (Connection admin = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "")) {
			// WITH (FORCE) ends connections left over from an earlier run, which would otherwise
			// stop the drop.
			admin.createStatement().execute("DROP DATABASE IF EXISTS ocr_test WITH (FORCE)");
			admin.createStatement().execute("CREATE DATABASE ocr_test");
		}
		try (Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/ocr_test", "postgres", "")) {
			db.createStatement().execute(Files.readString(Path.of("sql/postgresql.sql")));
			runJob(db, "ocr.xml", "ocr", CLASSPATH, "INSERT INTO documents (name, format, content) VALUES (?, ?, lo_from_bytea(0, ?))",
					"SELECT name, lo_get(output) FROM documents ORDER BY id");

			// Besides the outputs, the run must have left rows in sessions and set
			// global_setting.ocr_work.
			ResultSet rs = db.createStatement().executeQuery("SELECT count(*), (SELECT ocr_work FROM global_setting) FROM sessions");
			rs.next();
			assertTrue(rs.getInt(1) > 0);
			assertNotNull(rs.getTimestamp(2));
		}
	}

	@Test
	void sqlServerJobThroughStandIn() throws Exception {
		try (Connection db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test?allowMultiQueries=true", "root", "")) {
			// allowMultiQueries=true lets this single execute run the drop, the create, the USE
			// and the whole script.
			db.createStatement().execute("DROP DATABASE IF EXISTS ocr_test; CREATE DATABASE ocr_test; USE ocr_test;"
					+ Files.readString(Path.of("stubs/mariadb.sql")));
			// The extra jar supplies the driver for the jdbc:sqlserver: url in that config.
			runJob(db, "stubs/sqlserver.xml", "mssql", CLASSPATH + File.pathSeparator + Path.of("stubs/target/sqlserver-standin.jar").toAbsolutePath(),
					"INSERT INTO documents (name, format, content) VALUES (?, ?, ?)", "SELECT name, output FROM documents ORDER BY id");
		}
	}

	/**
	 * Runs the server on config, pointed at database ocr_test, with maxthreads 1, on two images (one with format txt,
	 * one with none), one document named outside outpath and one whose text file in inpath can't be read (a folder
	 * stands in its way), until both images are OCRed and the unreadable one was tried.
	 */
	private void runJob(Connection db, String config, String section, String classpath, String insert, String outputs) throws Exception {
		byte[] green = getClass().getResourceAsStream("/green.png").readAllBytes();
		Object[][] docs = { { "green.png", "txt", green }, { "cat.png", null, getClass().getResourceAsStream("/cat.png").readAllBytes() },
				{ "../x.png", "txt", green }, { "blocked.png", "txt", green } };
		PreparedStatement ps = db.prepareStatement(insert);
		for (Object[] doc : docs) {
			for (int i = 0; i < 3; i++)
				ps.setObject(i + 1, doc[i]);
			ps.execute();
		}
		// Only the literal texts /test< and <maxthreads>4< are rewritten, so a config written any
		// other way keeps its database and thread count.
		Files.writeString(dir.resolve("ocr.xml"), Files.readString(Path.of(config)).replace("/test<", "/ocr_test<").replace("<maxthreads>4<", "<maxthreads>1<"));
		Files.createDirectories(dir.resolve("out"));
		File in = Files.createDirectories(dir.resolve("in")).toFile();
		// This folder must outlast the run, because the checks below expect it to still be a
		// folder and to be the only entry left in in.
		File blocked = Files.createDirectories(dir.resolve("in/blocked.txt")).toFile();

		Process server = ocr(classpath, "ocr.xml", section);
		try {
			List<String[]> rows = new ArrayList<>();
			// Polls once a second for at most 120000 ms. The assertions after the loop run either
			// way, so a timeout shows up as a failed check.
			for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; Thread.sleep(1000)) {
				rows.clear();
				ResultSet rs = db.createStatement().executeQuery(outputs);
				while (rs.next())
					rows.add(new String[] { rs.getString(1), rs.getBytes(2) == null ? null : new String(rs.getBytes(2), StandardCharsets.UTF_8) });
				// The loop is done when both images have output, in holds only the blocked.txt
				// folder, and the log reports reading it as a directory.
				if (rows.get(0)[1] != null && rows.get(1)[1] != null && in.list().length == 1 && blocked.isDirectory() && log().contains("blocked.txt (Is a directory)"))
					break;
			}
			assertEquals("green.txt", rows.get(0)[0]);
			assertTrue(rows.get(0)[1].contains("Zielona"), rows.get(0)[1]);
			assertEquals("cat.txt", rows.get(1)[0]);
			assertTrue(rows.get(1)[1].contains("kot"), rows.get(1)[1]);
			assertEquals(1, in.list().length);
			assertTrue(blocked.isDirectory());
			// The name pointing outside the output folder keeps its .png name and gets no output,
			// and the log must name it.
			assertEquals("../x.png", rows.get(2)[0]);
			assertNull(rows.get(2)[1]);
			assertTrue(log().contains("wskazuje poza folder wyjsciowy: ../x.png"));
			assertNull(rows.get(3)[1]);
		} finally {
			// Stops the child whether or not the checks pass.
			server.destroy();
		}
	}

	private String log() throws Exception {
		// ISO-8859-1 maps every byte to a char, so any log bytes decode without error.
		return Files.readString(dir.resolve("log/ocr.log"), StandardCharsets.ISO_8859_1);
	}
}
