/*
 * Tests BytePump and CharPump, threads that copy a source into a sink. run starts a pump and joins
 * it, so every check sees a finished copy. The tests expect each pump to be a daemon thread, to
 * flush the sink so buffered writers pass everything on, to close the sink only after
 * setCloseOnExit(true), and to record a read failure through getExitCause while still closing the
 * sink.
 */
package com.renlalor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class PumpTest {

	/**
	 * ByteArrayOutputStream.close has no visible effect, so this flag is the only way to see
	 * whether the pump closed the sink.
	 */
	private static class ClosableBytes extends ByteArrayOutputStream {
		boolean closed;

		@Override
		public void close() {
			closed = true;
		}
	}

	private static class ClosableChars extends StringWriter {
		boolean closed;

		@Override
		public void close() {
			closed = true;
		}
	}

	/**
	 * One shared instance lets assertSame confirm that the exact exception is recorded, not a
	 * wrapper or copy.
	 */
	private static final IOException BROKEN = new IOException("broken");

	/**
	 * join also makes the pump's writes and exit cause visible to the test thread.
	 */
	private static <T extends Thread> T run(T pump) throws InterruptedException {
		pump.start();
		pump.join();
		return pump;
	}

	@Test
	public void bytePumpCopiesAllFlushingAndClosesOnlyWhenAsked() throws java.lang.Exception {
		// 2500 bytes fit in the 8192-byte buffer below, so they reach the sink only if the pump
		// flushes.
		byte[] data = new byte[2500];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		ClosableBytes sink = new ClosableBytes();
		// Nothing reaches the sink through this buffer unless the pump flushes it
		BytePump pump = new BytePump(new ByteArrayInputStream(data), new BufferedOutputStream(sink, 8192));
		assertTrue(pump.isDaemon());
		assertNull(run(pump).getExitCause());
		assertArrayEquals(data, sink.toByteArray());
		assertFalse(sink.closed);

		// The second run writes straight into the sink and checks only that it gets closed.
		pump = new BytePump(new ByteArrayInputStream(data), sink);
		pump.setCloseOnExit(true);
		run(pump);
		assertTrue(sink.closed);
	}

	@Test
	public void bytePumpRecordsAFailedReadAndStillCloses() throws java.lang.Exception {
		ClosableBytes sink = new ClosableBytes();
		// InputStream's array read methods go through read(), so the pump's first read fails with
		// BROKEN.
		BytePump pump = new BytePump(new InputStream() {
			@Override
			public int read() throws IOException {
				throw BROKEN;
			}
		}, sink);
		pump.setCloseOnExit(true);
		assertSame(BROKEN, run(pump).getExitCause());
		assertTrue(sink.closed);
	}

	@Test
	public void charPumpCopiesAllFlushingAndClosesOnlyWhenAsked() throws java.lang.Exception {
		StringBuilder text = new StringBuilder();
		// At least 2500 characters, still under the 8192-character writer buffer.
		while (text.length() < 2500) {
			text.append("line ").append(text.length()).append('\n');
		}
		ClosableChars sink = new ClosableChars();
		CharPump pump = new CharPump(new StringReader(text.toString()), new BufferedWriter(sink, 8192));
		assertTrue(pump.isDaemon());
		assertNull(run(pump).getExitCause());
		assertEquals(text.toString(), sink.toString());
		assertFalse(sink.closed);

		pump = new CharPump(new StringReader(text.toString()), sink);
		pump.setCloseOnExit(true);
		run(pump);
		assertTrue(sink.closed);
	}

	@Test
	public void charPumpRecordsAFailedReadAndStillCloses() throws java.lang.Exception {
		ClosableChars sink = new ClosableChars();
		// Reader requires both read(char[], int, int) and close; close does nothing so the only
		// failure is the read.
		CharPump pump = new CharPump(new Reader() {
			@Override
			public int read(char[] buffer, int offset, int length) throws IOException {
				throw BROKEN;
			}

			@Override
			public void close() {
			}
		}, sink);
		pump.setCloseOnExit(true);
		assertSame(BROKEN, run(pump).getExitCause());
		assertTrue(sink.closed);
	}
}
