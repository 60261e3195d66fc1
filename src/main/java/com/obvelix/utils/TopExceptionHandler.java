/*
 * Acts as the process-wide uncaught-exception handler. It captures the trace text, saves it to the
 * given path and posts it with the package name to the crash url. Finally it calls the handler
 * that was the default when it was built, so the usual crash behaviour still follows. The
 * constructor captures whatever handler is default at that moment, so it must run before this
 * instance is installed.
 */
package com.obvelix.utils;

import android.content.Context;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Writes the stack trace of an uncaught exception to a file, posts it to the crash server, then
 * hands the exception on to the handler that was the default before this one.
 */
public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final String path;
    private final String url;
    private final String packageName;

    public TopExceptionHandler(String path, String url, Context context) {
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.path = path;
        this.url = url;
        this.packageName = context.getPackageName();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        String report = trace.toString();
        // A failed write is only printed; the report is still posted and the exception still
        // handed on.
        try (FileWriter writer = new FileWriter(path)) {
            writer.write(report);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // The trace is URL-encoded as UTF-8, while the package name is sent as is.
            final String params = "package=" + packageName + "&report=" + URLEncoder.encode(report, "UTF-8");
            // The crashing thread may be the main one, where no network call is allowed.
            Thread sender = new Thread(new Runnable() {
                @Override
                public void run() {
                    // doInBackground is called directly on this thread, so the request runs
                    // synchronously and no listener is involved.
                    new WebService(url, params, 1).doInBackground();
                }
            });
            sender.start();
            // Waits at most 10 seconds, so a slow or unreachable server cannot hold up the crash.
            // After that, the exception is handed on whether or not the post finished.
            sender.join(10000);
        } catch (UnsupportedEncodingException | InterruptedException e) {
            e.printStackTrace();
        }
        // When no handler was the default at construction, the exception stops here.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
