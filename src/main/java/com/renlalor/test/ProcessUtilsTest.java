/*
 * Runs the command named by the program arguments through one of the ProcessUtils overloads,
 * chosen by the "style" system property: "write" pipes character streams and prints stderr
 * afterwards, "filter" pipes raw byte streams and prints the exit code, and "string" or no
 * property prints stdout as a single string.
 */
package com.renlalor.test;

import com.renlalor.ProcessUtils;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProcessUtilsTest {
	
	public static void main(String argv[]) {
		
		try {
			final String style = System.getProperty("style");
			if ("write".equals(style)) {
				
				StringWriter err = new StringWriter();
				ProcessUtils.exec(argv,
					new InputStreamReader(System.in),
					new OutputStreamWriter(System.out),
					err
				);

				System.out.println();
				System.out.println("Error output:");
				System.out.print(err.toString());
				return;
			}
			
			if ("filter".equals(style)) {
				
				System.out.println("Exit " + ProcessUtils.exec(argv,
						System.in,
						System.out,
						System.err
				));
				return;
			}

			if ("string".equals(style) || style == null) {
				
				System.out.print(ProcessUtils.exec(argv));
				return;
			}
			
			System.out.println("Please specify a style of 'write', 'filter', or 'string'");
			System.exit(1);

		} catch (Throwable th) {
			// In "string" style, a non-zero exit status or any stderr output raises
			// ProcessUtils.Exception, which is logged here.
			Logger.getLogger(ProcessUtilsTest.class.getName()).log(Level.WARNING, null, th);
			return;
		}
		
	}
}
