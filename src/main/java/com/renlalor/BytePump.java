package com.renlalor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>A "pump" which copies all bytes from an {@link java.io.InputStream} to a
 * {@link java.io.OutputStream} on its own daemon thread.</p>
 *
 * <p>BytePumps terminate when no more bytes are available to be read from the
 * {@link java.io.InputStream}, or when reading or writing fails.  The
 * {@link java.io.OutputStream} is flushed after each read.</p>
 *
 * <p>The output stream is closed when the {@link #run()} method exits,
 * but only if {@link #setCloseOnExit(boolean)} has been set to
 * {@code true}.</p>
 *
 * <p>See also {@link CharPump}, for character streams.</p>
 */
public class BytePump extends Thread {
	
	/**
	 * Daemon thread, so a pump blocked on a read never keeps the JVM from exiting.
	 */
	public BytePump(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
		setDaemon(true);
	}

	/**
	 * Returns the throwable that terminated the pump, or {@code null} if it
	 * is still running or ended normally.
	 *
	 * @return exit cause, or null
	 */
	public synchronized Throwable getExitCause() { return exitCause; }
	/**
	 * Set to true to close the output stream on termination, so that a
	 * process reading from it sees the end of its input.  The default is
	 * false.
	 *
	 * @param closeOnExit whether to close the output stream on termination
	 */
	public void setCloseOnExit(boolean closeOnExit) {
		this.closeOnExit = closeOnExit;
	}
	
	/**
	 * See {@link #setCloseOnExit(boolean)}
	 *
	 * @return whether the output stream is closed on termination
	 */
	public boolean isCloseOnExit() {
		return closeOnExit;
	}

	public void run() {
		
		ByteBuffer buffer = ByteBuffer.allocate(1000);
		ReadableByteChannel inChannel = Channels.newChannel(in);
		WritableByteChannel outChannel = Channels.newChannel(out);
		
		try {
			while (true) {
				int c = inChannel.read(buffer);
				// A negative count means end of stream, which is the only normal way out of the
				// loop.
				if (c < 0) {
					break;
				} else {
					// Flip sets the limit to the bytes just read and the position to zero, so
					// write sends exactly those bytes; clear below readies the buffer for the next
					// read.
					buffer.flip();
					outChannel.write(buffer);
					buffer.clear();
					out.flush();
				}
			}
		} catch (Throwable th) {
			// ThreadDeath is recorded like any other cause but rethrown so the thread still stops;
			// the finally block runs either way.
			exitCause = th;
			if (th instanceof ThreadDeath) {
				throw (ThreadDeath) th;
			}
		} finally {
			logger.log(Level.FINE, "terminated {0}", this);
			// A failure while closing is ignored, so it never replaces the recorded exit cause.
			if (closeOnExit) {
				try {
					out.close();
				} catch (IOException ex) {
				}
			}
		}
	}
	
	private boolean closeOnExit = false;
	private Throwable exitCause = null;
	private InputStream in;
	private OutputStream out;
	
	private static Logger logger = Logger.getLogger(BytePump.class.getName());
}
