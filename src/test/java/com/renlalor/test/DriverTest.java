/*
 * Runs the ProcessUtilsTest driver's main in a child JVM through ProcessUtils.exec and checks what
 * each style prints. driver launches java from java.home with the classpath entry that holds
 * ProcessUtilsTest, an optional style system property, the class name and the command to run. The
 * fields out and err are shared by every run and are cleared at the start of each.
 */
package com.renlalor.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renlalor.ProcessUtils;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Starts the driver com.renlalor.test.ProcessUtilsTest in a child JVM through ProcessUtils.
 */
public class DriverTest {

	private final StringWriter out = new StringWriter();
	private final StringWriter err = new StringWriter();

	/**
	 * Returns the child JVM's exit status; a null style leaves the property unset so the driver
	 * uses its default.
	 */
	private int driver(String style, String input, String... command) throws java.lang.Exception {
		List<String> argv = new ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp",
				new File(ProcessUtilsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()));
		if (style != null) {
			argv.add("-Dstyle=" + style);
		}
		argv.add(ProcessUtilsTest.class.getName());
		argv.addAll(Arrays.asList(command));
		// Clearing both buffers makes each assertion see only the latest run's output.
		out.getBuffer().setLength(0);
		err.getBuffer().setLength(0);
		return ProcessUtils.exec(argv.toArray(new String[0]), new StringReader(input), out, err);
	}

	@Test
	public void eachStyleRunsTheCommand() throws java.lang.Exception {
		String nl = System.getProperty("line.separator");
		assertEquals(0, driver(null, "", "echo", "hello"));
		assertEquals("hello\n", out.toString());

		// The write style sends the command's stdout, then an "Error output:" section with its
		// stderr, to stdout.
		assertEquals(0, driver("write", "pear\napple\n", "sh", "-c", "sort; printf oops >&2"));
		assertEquals("apple\npear\n" + nl + "Error output:" + nl + "oops", out.toString());

		// The filter style passes stdout through, reports the exit status on stdout and forwards
		// stderr; the child JVM still exits 0.
		assertEquals(0, driver("filter", "abc", "sh", "-c", "tr a-z A-Z; printf oops >&2; exit 3"));
		assertEquals("ABCExit 3" + nl, out.toString());
		assertEquals("oops", err.toString());
	}

	@Test
	public void unknownStyleExitsOneAndFailuresAreLogged() throws java.lang.Exception {
		String nl = System.getProperty("line.separator");
		assertEquals(1, driver("pipe", "", "echo", "hello"));
		assertEquals("Please specify a style of 'write', 'filter', or 'string'" + nl, out.toString());

		// Default style: the failure goes to stderr as a WARNING with the exception message, where
		// stderr[13] counts "no such file\n".
		assertEquals(0, driver(null, "", "sh", "-c", "printf 'no such file\\n' >&2; exit 2"));
		assertEquals("", out.toString());
		assertTrue(err.toString(), err.toString().contains("WARNING"));
		assertTrue(err.toString(), err.toString().contains("status=2, stdout[0], stderr[13]" + nl + "no such file\n"));
	}
}
