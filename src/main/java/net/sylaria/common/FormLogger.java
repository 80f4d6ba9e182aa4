/*
 * Appends timestamped lines to per-name .log files in a logs folder under the configured
 * fileRootPath, written in the configured save encoding. Both log methods are static and
 * synchronized on the class, so their writes within one JVM do not interleave. Failures are
 * printed and never thrown to the caller.
 */
package net.sylaria.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.sylaria.util.Configuration;
import net.sylaria.util.GlobalParameter;

public class FormLogger implements Serializable {

	private static final long serialVersionUID = 1L;

	private static String saveEncoding = Configuration.getInstance().getSaveEncoding();

	private static String rootPath = GlobalParameter.getInstance().getParameter("fileRootPath");

	private static final String enter = System.getProperty("line.separator");

	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	static {
		// Example: a root of "/data" becomes "/data/logs/".
		if (!rootPath.endsWith(File.separator)) {
			rootPath += File.separator;
		}

		rootPath += "logs" + File.separator;
	}

	public static synchronized void log(String fileName, String logMessage) {

		try {
			File folder = new File(rootPath);

			if (!folder.exists()) {
				// mkdir creates only the final folder, so fileRootPath itself must already exist.
				folder.mkdir();
			}

			writerTextFile(rootPath + fileName + ".log",
					sdf.format(Calendar.getInstance().getTime()) + " " + logMessage + enter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void writerTextFile(String fullFileName, String content) throws Exception {
		// Opens in append mode, so earlier log lines are kept.
		FileOutputStream fileStream = new FileOutputStream(fullFileName, true);
		try {
			OutputStreamWriter writer = new OutputStreamWriter(fileStream, saveEncoding);
			writer.write(content);

			writer.flush();
			writer.close();
		} finally {
			fileStream.close();
		}
	}

	/**
	 * A null array writes nothing. Otherwise each message gets its own timestamp and line, and all
	 * of them are written in a single file open.
	 */
	public static synchronized void log(String fileName, String[] logMessages) {

		if (logMessages == null) {
			return;
		}

		try {
			File folder = new File(rootPath);

			if (!folder.exists()) {
				folder.mkdir();
			}
			StringBuffer info = new StringBuffer();

			for (int i = 0; i < logMessages.length; i++) {
				info.append(sdf.format(Calendar.getInstance().getTime())).append(" ").append(logMessages[i]).append(
						enter);
			}

			writerTextFile(rootPath + fileName + ".log", info.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
