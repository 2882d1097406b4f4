/*
 * Tests the filtering stream by serializing each graph to bytes and reading it back, either with
 * the default strategy (driven by system properties under a shared prefix and an optional
 * properties file) or with a caller's strategy. Each test sets its properties and then expects
 * accepted graphs to come back equal, and refused ones to throw InvalidClassException naming the
 * class. Properties are cleared after each test so that one test's lists cannot change another's
 * results.
 */
package org.springframework.remoting.httpinvoker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.ResolvableType;

class FilteringObjectInputStreamTest {

	private static final String PREFIX = "httpinvoker.deserialization";

	/**
	 * The nested class that the default lists are expected to refuse when the ResolvableType from
	 * gadget() is read back.
	 */
	private static final String GADGET_HANDLER = "org.springframework.core.SerializableTypeWrapper$TypeProxyInvocationHandler";

	/**
	 * Exists only so gadget() can build a ResolvableType from this field's generic declaration;
	 * its text form is asserted where the blacklist override lets it through.
	 */
	List<String> genericField;

	@AfterEach
	void clearProperties() {
		// Every key that any test sets must appear here, or it stays set for later tests.
		for (String suffix : new String[] { ".whitelist", ".whitelist.override", ".blacklist", ".blacklist.override", ".configfile" }) {
			System.clearProperty(PREFIX + suffix);
		}
	}

	@Test
	void defaultStrategyReadsOrdinaryGraphAndRefusesBlacklistedClass() throws Exception {
		HashMap<String, Integer> map = new HashMap<>();
		map.put("one", 1);
		List<Object> graph = new ArrayList<>(Arrays.asList("text", map, new Date(42)));
		assertEquals(graph, read(graph, null));
		assertRefused(gadget(), GADGET_HANDLER, null);
	}

	@Test
	void callerStrategyDecidesWhichClassesResolve() throws Exception {
		DeserializationResolutionStrategy noDates = classDesc -> !classDesc.getName().equals("java.util.Date");
		// An empty map holds no Date, so a filter refusing only Date still lets it through.
		assertEquals(new HashMap<>(), read(new HashMap<>(), noDates));
		assertRefused(new Date(), "java.util.Date", noDates);
	}

	@Test
	void whitelistOverrideAdmitsOnlyItsPatterns() throws Exception {
		// Patterns are separated by '#'; the String element still reads because Java serialization
		// writes strings without a class descriptor, while HashMap matches neither pattern.
		System.setProperty(PREFIX + ".whitelist.override", "^java\\.util\\.ArrayList$#^java\\.util\\.Date$");
		List<Object> graph = new ArrayList<>(Arrays.asList("text", new Date(42)));
		assertEquals(graph, read(graph, null));
		assertRefused(new HashMap<>(), "java.util.HashMap", null);
	}

	@Test
	void blacklistAddsToDefaults() throws Exception {
		System.setProperty(PREFIX + ".blacklist", "^java\\.util\\.Date$");
		assertRefused(new Date(), "java.util.Date", null);
		assertRefused(gadget(), GADGET_HANDLER, null);
	}

	@Test
	void blacklistOverrideReplacesDefaults() throws Exception {
		System.setProperty(PREFIX + ".blacklist.override", "^java\\.util\\.Date$");
		// With the default blacklist replaced, the gadget resolves and its type prints as the
		// field's declaration.
		assertEquals("java.util.List<java.lang.String>", read(gadget(), null).toString());
		assertRefused(new Date(), "java.util.Date", null);
	}

	@Test
	void configFileFillsKeysNotSetAsSystemProperties(@TempDir Path dir) throws Exception {
		Properties props = new Properties();
		props.setProperty(PREFIX + ".blacklist", "^java\\.util\\.Date$");
		props.setProperty(PREFIX + ".whitelist.override", "^java\\.util\\..*");
		Path file = dir.resolve("deserialization.properties");
		try (OutputStream out = Files.newOutputStream(file)) {
			props.store(out, null);
		}
		System.setProperty(PREFIX + ".configfile", file.toUri().toURL().toString());
		assertRefused(new Date(), "java.util.Date", null);
		// Integer is refused because the file's whitelist override admits only java.util classes.
		assertRefused(Integer.valueOf(1), "java.lang.Integer", null);

		// A system property set after the file takes precedence over the file's blacklist, so Date
		// now reads and HashMap is refused; settings are evidently read again for each new stream.
		System.setProperty(PREFIX + ".blacklist", "^java\\.util\\.HashMap$");
		assertEquals(new Date(42), read(new Date(42), null));
		assertRefused(new HashMap<>(), "java.util.HashMap", null);
	}

	@Test
	void malformedConfigFileUrlLeavesDefaults() throws Exception {
		// A value that is not a URL is expected to be ignored rather than to fail, leaving the
		// default lists active.
		System.setProperty(PREFIX + ".configfile", "no url at all");
		assertEquals(new Date(42), read(new Date(42), null));
		assertRefused(gadget(), GADGET_HANDLER, null);
	}

	private Object gadget() throws NoSuchFieldException {
		return ResolvableType.forField(getClass().getDeclaredField("genericField"));
	}

	private void assertRefused(Object graph, String className, DeserializationResolutionStrategy strategy) {
		InvalidClassException refused = assertThrows(InvalidClassException.class, () -> read(graph, strategy));
		assertEquals("Class " + className + " is not allowed to be deserialized.", refused.getMessage());
	}

	private Object read(Object graph, DeserializationResolutionStrategy strategy) throws IOException, ClassNotFoundException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(graph);
		}
		ClassLoader classLoader = getClass().getClassLoader();
		ByteArrayInputStream in = new ByteArrayInputStream(bytes.toByteArray());
		// A null strategy selects the three-argument constructor and so the default,
		// property-driven strategy.
		try (FilteringObjectInputStream stream = strategy == null
				? new FilteringObjectInputStream(in, classLoader, true)
				: new FilteringObjectInputStream(in, classLoader, true, strategy)) {
			return stream.readObject();
		}
	}
}
