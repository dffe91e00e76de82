/*
 * Tests drive ConfigParser through main and its public getters against the fixture directory
 * stubs/matrixRmi, whose export yields a SERVER element with host localhost and baseport 19000.
 * Before each test, config.xml and attrDico.txt are removed. Each test then writes or leaves out
 * those files to push the parser down its cache, config.xml or export path. Assertions check both
 * the returned values and what ends up on disk, so each test relies only on files it sets up
 * itself.
 */
package com.lanvebex.configparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lanvebex.configparser.ConfigParser.ConfigParserException;

/**
 * Runs ConfigParser against the mql stand-in in stubs/matrixRmi, whose export is
 * stubs/matrixRmi/scripts/searchindex.xml (SERVER host="localhost" baseport="19000"). The build sets
 * user.home to target, so config.xml and attrDico.txt are kept in target/.configparser.
 */
class ConfigParserTest {

	private static final String MATRIX_RMI = "stubs/matrixRmi";
	/**
	 * Both paths are resolved once, when the class loads, so user.home must already point at the
	 * build's target directory by then.
	 */
	private static final Path CONFIG_XML = Path.of(System.getProperty("user.home"), ".configparser", "config.xml");
	private static final Path ATTR_DICO = Path.of(System.getProperty("user.home"), ".configparser", "attrDico.txt");

	@BeforeEach
	void removeConfigXmlAndAttrDico() throws IOException {
		Files.deleteIfExists(CONFIG_XML);
		Files.deleteIfExists(ATTR_DICO);
	}

	/**
	 * Swaps System.out for a buffer so main's printed line can be compared, and restores it in
	 * finally even if main throws; trim drops the trailing newline.
	 */
	private static String runMain(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			ConfigParser.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString().trim();
	}

	@Test
	void mainPrintsCollectionViewUrlAndCachesItsValues() throws IOException {
		// The printed URL port comes from baseport 19000 plus 10, giving 19010, and the cache
		// keeps host before baseport in the order they were read.
		assertEquals("http://localhost:19010", runMain(MATRIX_RMI));
		assertTrue(Files.isRegularFile(CONFIG_XML));
		assertEquals(List.of("SERVER-host:localhost", "SERVER-baseport:19000"), Files.readAllLines(ATTR_DICO));
	}

	@Test
	void mainReportsBadMaxAgeAndBadPath() {
		// main prints error messages instead of throwing: here a non-numeric max age, and then a
		// path with no scripts under it.
		assertEquals("Please enter a valid number for max age", runMain(MATRIX_RMI, "ten"));
		assertEquals("An error occured with ConfigParser please see ConfigParser.log", runMain("/nonexistent", "5"));
	}

	@Test
	void getAttrReadsConfigXmlThenItsCache() throws Exception {
		// The empty lowercase server element comes before SERVER, so a case-insensitive match
		// meets its empty url first and must skip it.
		Files.writeString(CONFIG_XML, "<config><server url=\"\"/>"
				+ "<SERVER host=\"cvhost\" hostname=\"cv.example.org\" baseport=\"8080\" url=\"http://cvhost:8090\"/></config>");
		ConfigParser parser = new ConfigParser(MATRIX_RMI);

		// Tag names match ignoring case, and the first non-empty value wins.
		assertEquals("http://cvhost:8090", parser.getAttr("SERVER", "url"));
		assertEquals(List.of("SERVER-url:http://cvhost:8090"), Files.readAllLines(ATTR_DICO));
		// A missing attribute returns an empty string, and the next line shows that it adds
		// nothing to the cache.
		assertEquals("", parser.getAttr("SERVER", "missing"));
		assertEquals(List.of("SERVER-url:http://cvhost:8090"), Files.readAllLines(ATTR_DICO));

		// A cached line matches only its whole key, and its value is all after the first ':'.
		assertEquals("http://cvhost:8090", parser.getAttr("SERVER", "url"));
		assertEquals("cv.example.org", parser.getAttr("SERVER", "hostname"));
		assertEquals("cvhost", parser.getAttr("SERVER", "host"));

		// A cached value is read before config.xml.
		Files.writeString(ATTR_DICO, "SERVER-baseport:9090\n", StandardOpenOption.APPEND);
		// config.xml still says 8080, so getting 9090 proves the appended cache line was read
		// first.
		assertEquals("9090", parser.getAttr("SERVER", "baseport"));
	}

	@Test
	void getAttrExportsConfigXmlWhenMissingOrMalformed() throws Exception {
		ConfigParser parser = new ConfigParser(MATRIX_RMI);
		assertEquals("localhost", parser.getAttr("SERVER", "host"));
		assertTrue(Files.isRegularFile(CONFIG_XML));

		// A truncated file makes the parser export again instead of failing, and the export
		// rewrites config.xml.
		Files.writeString(CONFIG_XML, "<config><SERVER baseport=");
		assertEquals("19000", parser.getAttr("SERVER", "baseport"));
		assertTrue(Files.readString(CONFIG_XML).contains("baseport=\"19000\""));
	}

	@Test
	void getCollectionViewAddress() throws Exception {
		ConfigParser parser = new ConfigParser(MATRIX_RMI);
		assertEquals("localhost", parser.getCVHost());
		assertEquals(19000, parser.getCVBaseport());
		assertEquals("http://localhost:19010", parser.getCVUrl());
	}

	@Test
	void baseportMissingOrNotANumberThrows() throws Exception {
		Files.writeString(CONFIG_XML, "<config><SERVER host=\"cvhost\" baseport=\"port\"/></config>");
		ConfigParser parser = new ConfigParser(MATRIX_RMI);
		assertThrows(ConfigParserException.class, parser::getCVBaseport);

		Files.writeString(CONFIG_XML, "<config><SERVER host=\"cvhost\"/></config>");
		// Without this, the first half's cache could still supply the values, so getCVUrl might
		// never see that baseport is missing.
		Files.delete(ATTR_DICO);
		assertThrows(ConfigParserException.class, parser::getCVUrl);
	}

	@Test
	void cacheNeverExpiresByDefaultAndIsRefetchedOnceExpired() throws Exception {
		Files.writeString(CONFIG_XML, "<config><SERVER host=\"oldhost\" baseport=\"1\"/></config>");
		Files.writeString(ATTR_DICO, "SERVER-host:oldhost\nSERVER-baseport:1\n");

		assertEquals("oldhost", new ConfigParser(MATRIX_RMI).getAttr("SERVER", "host"));
		assertEquals("oldhost", new ConfigParser(MATRIX_RMI, -1).getAttr("SERVER", "host"));

		// A max age of 0 treats the cache as expired, so the export runs and replaces both files
		// with the values localhost and 19000.
		assertEquals("localhost", new ConfigParser(MATRIX_RMI, 0).getAttr("SERVER", "host"));
		assertTrue(Files.readString(CONFIG_XML).contains("host=\"localhost\""));
		assertEquals(List.of("SERVER-host:localhost", "SERVER-baseport:19000"), Files.readAllLines(ATTR_DICO));
	}

	@Test
	void constructionNeedsScriptsMqlUnderThePath() {
		assertThrows(ConfigParserException.class, () -> new ConfigParser("/nonexistent"));
		// The stubs directory exists, but it has no scripts/mql directly under it.
		assertThrows(ConfigParserException.class, () -> new ConfigParser("stubs"));
	}
}
