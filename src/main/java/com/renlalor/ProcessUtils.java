package com.renlalor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>Executes a system process, piping its standard input, output and error
 * streams.</p>
 *
 * <p>
 * Using the String-based methods will create and read whole strings.  When the
 * data set is known to be large, consider using one of the methods taking
 * streams of some kind to avoid the memory overhead.
 * </p>
 */
public class ProcessUtils {

	private ProcessUtils() { }

	/**
	 * Unchecked, and inside ProcessUtils the simple name Exception means this class, not
	 * java.lang.Exception.
	 */
	public static class Exception extends RuntimeException {
		
		private String stdout;
		private String stderr;
		private int status;
		
		public Exception(int status, String stdout, String stderr) {
			this.status = status;
			this.stdout = stdout;
			this.stderr = stderr;
		}

		/**
		 * Gets the status code returned by the underlying process.
		 *
		 * @return status code
		 */
		public int getStatus() {
			return status;
		}

		/**
		 * Gets the content of stdout as a string
		 *
		 * @return stdout
		 */
		public String getStdout() {
			return stdout;
		}

		/**
		 * Gets the content of stderr as a string
		 *
		 * @return stderr
		 */
		public String getStderr() {
			return stderr;
		}

		@Override
		public String getMessage() {
			
			final String newline = System.getProperty("line.separator");
			// Group 1 keeps the leading line or two of stderr; group 4 is set only when more text
			// follows what group 1 kept, which adds " ...".
			Pattern errPattern = Pattern.compile(
					"(^.*$((\\s*?)^.*$)?)(\\s)?^",
					Pattern.MULTILINE
			);

			Matcher m = errPattern.matcher(stderr);
			// Leading lines of stderr; all of it when the pattern does not match
			String firstLines = stderr;
			String hasMore = "";
			if (m.lookingAt()) {
				firstLines = m.group(1);
				hasMore = m.group(4) == null ? "" : " ...";
			}
			
			return new StringBuffer()
				.append("status=").append(status).append(", ")
				.append("stdout[").append(stdout.length()).append("], ")
				.append("stderr[").append(stderr.length()).append("]")
				.append(newline)
				.append(firstLines).append(hasMore)
				.toString()
			;
		}
	}
	
	/**
	 * Returns stdout only if the process exits with 0 and writes nothing to stderr; any stderr
	 * output, even with status 0, throws ProcessUtils.Exception holding both outputs.
	 */
	public static String exec(final String argv[]) 
	throws InterruptedException, IOException {
		
		StringWriter o = new StringWriter();
		StringWriter e = new StringWriter();
		int status;
		
		if ((status = exec(argv, o, e)) == 0 && e.getBuffer().length() <= 0) {
			return o.toString();
		}
		throw new Exception(status, o.toString(), e.toString());
	}
	
	/**
	 * <p>Executes a command as the leading string in the array of strings.
	 * The remaining elements are arguments.</p>
	 *
	 * <p>Blocks until process exit.</p>
	 *
	 * @param argv command and arguments
	 * @param out receives the process' STDOUT
	 * @param err receives the process' STDERR
	 *
	 * @return process return code
	 *
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static int exec(final String argv[], Writer out, Writer err)
	throws IOException, InterruptedException {

		return exec(argv, null, out, err);
	}
	
	/**
	 * <p>Executes a command as the leading string in the array of strings.
	 * The remaining elements are arguments.  If a {@link Reader} is
	 * provided, piping it into the process' STDIN.</p>
	 *
	 * <p>Blocks until process exit.</p>
	 *
	 * @param argv command and arguments
	 * @param in source for the process' STDIN, or null
	 * @param out receives the process' STDOUT
	 * @param err receives the process' STDERR
	 *
	 * @return process return code
	 *
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static int exec(final String argv[], Reader in, Writer out, Writer err)
	throws IOException, InterruptedException{

		// argv[0] is the command and the rest are passed as they are, with no shell, so there is
		// no globbing or redirection.
		final Process p = Runtime.getRuntime().exec(argv);
		CharPump in2p = null;
		// InputStreamReader here decodes with the platform default charset.
		CharPump stdoutPump = new CharPump(
				new InputStreamReader(p.getInputStream()), out);

		CharPump stderrPump = new CharPump(
				new InputStreamReader(p.getErrorStream()), err);

		if (in != null) {
			// Closes the process' stdin once the reader is exhausted, so the child sees end of
			// input.
			in2p = new CharPump(
					in,
					new OutputStreamWriter(p.getOutputStream()));

			// Close when input complete
			in2p.setCloseOnExit(true);
		} else {
			// No input: close the process' stdin at once, so a child that reads it sees end of input.
			p.getOutputStream().close();
		}
		
		// Both output pumps start before waitFor: a child that fills an undrained stdout or stderr
		// pipe would block, and waitFor would never return.
		stdoutPump.start();
		stderrPump.start();
		
		if (in != null) {
			in2p.start();
		}

		int ret = p.waitFor();
		// Joining after exit makes sure everything the process wrote has been copied into out and
		// err before returning.
		stdoutPump.join();
		stderrPump.join();

		// The stdin pump is interrupted but not joined, so it may still be running when this
		// returns.
		if (in2p != null) {
			in2p.interrupt();
		}

		return ret;
	}

	/**
	 * <p>Executes a command as the leading string in the array of strings.
	 * The remaining elements are arguments.  This version uses raw
	 * {@link OutputStream}s.</p>
	 *
	 * <p>Blocks until process exit.</p>
	 *
	 * @param argv command and arguments
	 * @param out receives the process' STDOUT
	 * @param err receives the process' STDERR
	 *
	 * @return process return code
	 *
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static int exec(
		final String argv[],
		OutputStream out,
		OutputStream err) 
	throws IOException, InterruptedException{

		return exec(argv, null, out, err);
	}

	/**
	 * <p>Executes a command as the leading string in the array of strings.
	 * The remaining elements are arguments.  If an {@link InputStream} is
	 * provided, piping it into the process' STDIN.</p>
	 *
	 * <p>Blocks until process exit.</p>
	 *
	 * @param argv command and arguments
	 * @param in source for the process' STDIN, or null
	 * @param out receives the process' STDOUT
	 * @param err receives the process' STDERR
	 *
	 * @return process return code
	 *
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static int exec(
		final String argv[],
		InputStream in,
		OutputStream out,
		OutputStream err) 
	throws IOException, InterruptedException {

		final Process p = Runtime.getRuntime().exec(argv);
		BytePump stdoutPump = null;
		BytePump stderrPump = null;
		BytePump in2p = null;
		OutputStream inForP = null;
		
		// Raw bytes are copied with no charset conversion.
		stdoutPump = new BytePump(p.getInputStream(), out);	
		stderrPump = new BytePump(p.getErrorStream(), err);
		
		if (in != null) {
			
			inForP = p.getOutputStream();
			
			in2p = new BytePump(
					in,
					inForP);
			
			// Close when input complete
			in2p.setCloseOnExit(true);
		} else {
			p.getOutputStream().close();
		}

		stdoutPump.start();
		stderrPump.start();
		if (in != null) {
			in2p.start();
		}

		logger.fine("waiting");
		int ret = p.waitFor();
		logger.fine("done");
		stdoutPump.join();
		logger.fine("out joined");
		stderrPump.join();	
		logger.fine("err joined");

		if (in != null) {
			// Closes the process' stdin even if in2p has not finished copying; in2p is then
			// interrupted but not joined.
			inForP.close();
			in2p.interrupt();
		}
		
		return ret;
	}
	
	private static Logger logger = Logger.getLogger(ProcessUtils.class.getName());
}
