package sk.dorvaro.plumber.helper;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import sk.dorvaro.plumber.R;

/**
 * Crash reporter. Once Init has run, an uncaught exception is written to a report file among the
 * app's files and then handed to the handler that was there before. The next menu start asks
 * whether to mail the reports.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {
	private static final String SUFFIX = ".stacktrace";
	private static ErrorReporter instance;
	private Thread.UncaughtExceptionHandler previousHandler;
	private boolean installed;
	private File dir;

	public static ErrorReporter getInstance() {
		if (instance == null) instance = new ErrorReporter();
		return instance;
	}

	public void Init(final Context context) {
		dir = context.getFilesDir();
		// Installed once, so the previous handler is never this reporter itself.
		if (!installed) {
			installed = true;
			previousHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	public void uncaughtException(final Thread thread, final Throwable e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, System.currentTimeMillis() + SUFFIX));
			out.write(trace.toString().getBytes());
			out.close();
		} catch (IOException io) { }
		if (previousHandler != null) previousHandler.uncaughtException(thread, e);
	}

	private File[] getErrorFiles() {
		File[] files = dir.listFiles(new FilenameFilter() {
			public boolean accept(File d, String name) {
				return name.endsWith(SUFFIX);
			}
		});
		return files == null ? new File[0] : files;
	}

	public boolean bIsThereAnyErrorFile() {
		return getErrorFiles().length > 0;
	}

	// hands all reports to an email app, then removes them
	public void CheckErrorAndSendMail(final Context context) {
		StringBuilder body = new StringBuilder(context.getString(R.string.crashreport_note));
		for (File f : getErrorFiles()) {
			try {
				BufferedReader in = new BufferedReader(new FileReader(f));
				String line;
				body.append('\n');
				while ((line = in.readLine()) != null) body.append(line).append('\n');
				in.close();
			} catch (IOException e) { }
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.putExtra(Intent.EXTRA_EMAIL, new String[] { context.getString(R.string.email) });
		send.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.crashreport_subject));
		send.putExtra(Intent.EXTRA_TEXT, body.toString());
		send.setType("message/rfc822");
		context.startActivity(Intent.createChooser(send, context.getString(R.string.crashreport_subject)));
		deleteErrorFiles();
	}

	public void deleteErrorFiles() {
		for (File f : getErrorFiles()) f.delete();
	}
}
