package com.renlalor;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>A "pump" which copies all characters from a {@link Reader} to a
 * {@link Writer} on its own daemon thread, flushing the {@link Writer} after
 * each read.</p>
 *
 * <p>CharPumps terminate when no more characters are available to be read from
 * the {@link Reader}, or when reading or writing fails.</p>
 *
 * <p>The output is closed when the {@link #run()} method exits, but only
 * if {@link #setCloseOnExit(boolean)} has been set to {@code true}.</p>
 *
 * <p>See also {@link BytePump}, for byte streams.</p>
 */
public class CharPump extends Thread {
	
	/**
	 * Daemon thread, as in BytePump, so a blocked read never holds the JVM open.
	 */
	public CharPump(Reader in, Writer out) {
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
	 * Set to true to close the output on termination, so that a process
	 * reading from it sees the end of its input.  The default is false.
	 *
	 * @param closeOnExit whether to close the output on termination
	 */
	public void setCloseOnExit(boolean closeOnExit) {
		this.closeOnExit = closeOnExit;
	}
	
	/**
	 * See {@link #setCloseOnExit(boolean)}
	 *
	 * @return whether the output is closed on termination
	 */
	public boolean isCloseOnExit() {
		return closeOnExit;
	}

	public void run() {
		
		char buffer[] = new char[1024];
		
		try {
			while (true) {
				// Returns -1 at end of input; otherwise only the c characters actually read are
				// written.
				int c = in.read(buffer, 0, buffer.length);
				if (c < 0) {
					break;
				} else {
					out.write(buffer, 0, c);
					// Flushing each chunk lets a consumer such as a child process see input as it
					// arrives, not only when the writer's buffer fills.
					out.flush();
				}
			}
		} catch (Throwable th) {
			// Recorded, then ThreadDeath is rethrown so the thread still stops.
			exitCause = th;
			if (th instanceof ThreadDeath) {
				throw (ThreadDeath) th;
			}
		} finally {
			logger.log(Level.FINE, "terminated {0}", this);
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
	private Reader in;
	private Writer out;
	
	private static Logger logger = Logger.getLogger(CharPump.class.getName());
}
