/*
 * Catches any exception no thread handles, logs its stack trace, writes it to a timestamped file
 * under external storage, then passes it on to whichever default handler was installed before.
 * getInstance hands out one shared object. init must run with a Context before crashes are
 * captured. A repeated init while this handler is still installed keeps the first saved handler,
 * so the chain never loops back to itself.
 */
package com.branerel.common.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常处理: 把异常写入日志和SD卡上的 telrerex/crash 目录，再交给系统默认的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";
	/**
	 * Created on first use inside the synchronized getInstance, so two threads cannot build two
	 * instances.
	 */
	private static CrashHandler instance;

	private Context mContext;
	/**
	 * The handler found at init time. It is null when none was installed, and then the exception
	 * goes no further than the log and the file.
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		// If some other handler replaced this one after an earlier init, calling init again saves
		// that one and reinstalls this object in front of it.
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// 重复init时不把自己当作默认处理器保存
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter sw = new StringWriter();
		// printStackTrace into a StringWriter turns the full trace, including any causes, into
		// text that can be both logged and saved.
		ex.printStackTrace(new PrintWriter(sw));
		String info = "thread: " + thread.getName() + "\n" + sw;
		Log.e(TAG, info);
		// Logging and saving happen before delegating, because the platform default handler
		// normally ends the process.
		saveCrashInfo(info);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashInfo(String info) {
		try {
			// The path is telrerex/crash under the external storage root. mkdirs creates any
			// missing parents; if it fails, the FileWriter below throws and the catch handles it.
			File dir = new File(Environment.getExternalStorageDirectory(), "telrerex" + File.separator + "crash");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// The file name is crash-yyyyMMdd-HHmmss.log. Locale.US keeps the digits ASCII
			// whatever the device language is.
			String name = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".log";
			FileWriter writer = new FileWriter(new File(dir, name));
			try {
				writer.write(info);
			} finally {
				// Closing in finally releases the file even when write throws.
				writer.close();
			}
		} catch (Exception e) {
			// Every failure here is only logged, so the original crash still reaches the default
			// handler.
			Log.e(TAG, "save crash info failed", e);
		}
	}
}
