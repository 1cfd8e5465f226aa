package lv.lu.mii.lx.runtime.stdLib;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The runtime's log: appends to the text file lx.log in the working directory, flushed at each
 * write.
 */
public class Logger {

	private static final String LOG_FILE = "lx.log"; //$NON-NLS-1$

	private static Logger instance;

	private PrintWriter writer;

	private Logger() {
		try {
			// FileWriter in append mode keeps the lines of earlier runs. The PrintWriter's
			// autoflush applies only to println, which is why wrtStr flushes explicitly.
			writer = new PrintWriter(new FileWriter(LOG_FILE, true), true);
		} catch (IOException e) {
			// without a log file the messages still reach standard output through Msg
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized so that concurrent first calls create only one Logger and one writer.
	 */
	public static synchronized Logger inst() {
		if (instance == null) {
			instance = new Logger();
		}
		return instance;
	}

	public void newLine() {
		if (writer != null) {
			writer.println();
		}
	}

	public void wrtStr(String s) {
		if (writer != null) {
			writer.print(s);
			writer.flush();
		}
	}
}
