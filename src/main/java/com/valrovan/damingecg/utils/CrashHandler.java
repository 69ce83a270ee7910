/*
 * Logs each uncaught exception, with the time and thread name, to a file, then passes it to the
 * default handler that was installed before init, so the platform still ends the process as usual.
 */
package com.valrovan.damingecg.utils;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Writes uncaught exceptions to crash.txt in the SD-card log folder, then hands them on to the
 * handler that was installed before it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Created eagerly when the class loads, so getInstance always returns this same object.
     */
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Installs this handler as the default; the context is not needed for that. Calling it again
     * keeps the first saved handler, so the chain never points back at itself.
     */
    public void init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            StringWriter sw = new StringWriter();
            // The trace is gathered into one string first, so the whole report goes to the file in
            // a single append.
            ex.printStackTrace(new PrintWriter(sw));
            Program.logToSDCard("Time:" + DateUtilSDF.format(new Date(), "yyyy-MM-dd HH:mm:ss")
                    + "   thread " + thread.getName() + "\n" + sw + "\n", "crash.txt");
        } catch (Throwable t) {
            // Logging must never stop the crash from reaching the default handler.
        }
        // When no handler was saved, the exception is only logged and this method returns.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
