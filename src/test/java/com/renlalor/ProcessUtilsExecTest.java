/*
 * Tests ProcessUtils.exec in its several forms against real commands (sh, echo, cat, sort). The
 * form that takes only a command returns stdout and throws ProcessUtils.Exception on a non-zero
 * status or any stderr output. The forms that take character or byte sinks copy both streams and
 * return the exit status instead of throwing. The forms that also take a Reader or InputStream
 * feed it to the child's stdin. The helpers sh and failure let one shell script set stdout, stderr
 * and status together.
 */
package com.renlalor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class ProcessUtilsExecTest {

	/**
	 * Running the script under sh -c lets one command write to both streams and choose its exit
	 * status.
	 */
	private static String[] sh(String script) {
		return new String[] { "sh", "-c", script };
	}

	/**
	 * Returns the caught exception for further checks; fail throws AssertionError, so the final
	 * return exists only to satisfy the compiler.
	 */
	private static ProcessUtils.Exception failure(String script) throws java.lang.Exception {
		try {
			ProcessUtils.exec(sh(script));
		} catch (ProcessUtils.Exception e) {
			return e;
		}
		fail("no ProcessUtils.Exception for: " + script);
		return null;
	}

	/**
	 * The timeout turns a hang, such as cat waiting on a stdin that is never closed, into a test
	 * failure.
	 */
	@Test(timeout = 20000)
	public void execReturnsStdout() throws java.lang.Exception {
		assertEquals("hello\n", ProcessUtils.exec(new String[] { "echo", "hello" }));
		// With no input given, a command that reads stdin sees its end at once
		assertEquals("", ProcessUtils.exec(new String[] { "cat" }));
	}

	@Test
	public void execThrowsOnNonZeroStatusOrAnyStderr() throws java.lang.Exception {
		ProcessUtils.Exception e = failure("printf out; printf err >&2; exit 3");
		assertEquals(3, e.getStatus());
		assertEquals("out", e.getStdout());
		assertEquals("err", e.getStderr());

		// Status 0 with non-empty stderr still throws, so any stderr output counts as failure.
		e = failure("printf out; printf warning >&2");
		assertEquals(0, e.getStatus());
		assertEquals("warning", e.getStderr());
	}

	@Test
	public void messageSumsUpStatusLengthsAndLeadingStderr() throws java.lang.Exception {
		String nl = System.getProperty("line.separator");
		// Worked case: stdout "ok" gives stdout[2], stderr "l1\nl2\nl3\n" gives stderr[9], and the
		// message keeps only "l1\nl2" followed by " ...", after the platform line separator.
		assertEquals("status=2, stdout[2], stderr[9]" + nl + "l1\nl2 ...",
				failure("printf ok; printf 'l1\\nl2\\nl3\\n' >&2; exit 2").getMessage());
	}

	@Test
	public void messageKeepsAllStderrWhenThePatternDoesNotMatch() {
		String nl = System.getProperty("line.separator");
		// Built directly, without running a process; empty stderr leaves the summary and the
		// separator only.
		assertEquals("status=1, stdout[0], stderr[8]" + nl + "one line",
				new ProcessUtils.Exception(1, "", "one line").getMessage());
		assertEquals("status=1, stdout[0], stderr[0]" + nl,
				new ProcessUtils.Exception(1, "", "").getMessage());
	}

	@Test
	public void charStreamsCopyOutputAndReturnStatus() throws java.lang.Exception {
		StringWriter out = new StringWriter();
		StringWriter err = new StringWriter();
		// Here status 4 comes back as the return value and stderr is copied, with no exception.
		assertEquals(4, ProcessUtils.exec(sh("printf out; printf err >&2; exit 4"), out, err));
		assertEquals("out", out.toString());
		assertEquals("err", err.toString());
	}

	@Test
	public void readerFeedsStdinAndClosesItAtItsEnd() throws java.lang.Exception {
		StringWriter out = new StringWriter();
		StringWriter err = new StringWriter();
		// sort writes nothing until it has seen the end of its input
		assertEquals(0, ProcessUtils.exec(new String[] { "sort" },
				new StringReader("pear\napple\nfig\n"), out, err));
		assertEquals("apple\nfig\npear\n", out.toString());
		assertEquals("", err.toString());
	}

	@Test(timeout = 20000)
	public void byteStreamsCopyOutputAndReturnStatus() throws java.lang.Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// Bytes 0xff and 0x00 are not text, so byte sinks must receive them undecoded.
		assertEquals(5, ProcessUtils.exec(sh("printf '\\377\\000'; printf err >&2; exit 5"), out, err));
		assertArrayEquals(new byte[] { (byte) 0xff, 0 }, out.toByteArray());
		assertEquals("err", err.toString("US-ASCII"));
		// The same sinks are reused; cat gets no input, sees end of stdin and exits 0.
		assertEquals(0, ProcessUtils.exec(new String[] { "cat" }, out, err));
	}

	@Test
	public void everyByteValuePassesThroughStdinAndStdoutUnchanged() throws java.lang.Exception {
		// 5120 bytes, with each value 0 to 255 repeated twenty times.
		byte[] data = new byte[256 * 20];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		assertEquals(0, ProcessUtils.exec(new String[] { "cat" },
				new ByteArrayInputStream(data), out, err));
		assertArrayEquals(data, out.toByteArray());
		assertEquals(0, err.size());
	}
}
