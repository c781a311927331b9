/*
 * On a crash the steps run in a fixed order: log to logcat, save the trace, pass the throwable to
 * the host callback as its only argument, then delegate. The trace is written before the host is
 * told and before the earlier handler runs, since that handler may end the process.
 */
package com.symerex.client.luaj.android;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import unnamed.ByteArrayData;
import unnamed.CacheStore;
import unnamed.Callback;

/**
 * Handles an exception no thread caught: keeps its stack trace in the cache as "crash.log",
 * ends the host, then passes the exception on to the handler that was installed before.
 */
class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Callback host;
    private final Thread.UncaughtExceptionHandler previous;

    CrashHandler(Context context, Callback host) {
        this.context = context;
        this.host = host;
        // Captured at construction, so it is whatever default handler was set when this object was
        // built; null means there is nothing to delegate to.
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    public void uncaughtException(Thread thread, Throwable e) {
        Log.e("MobiLog", "Uncaught exception in thread " + thread.getName(), e);
        StringWriter trace = new StringWriter();
        // printStackTrace also writes the cause chain, so nested causes end up in crash.log.
        e.printStackTrace(new PrintWriter(trace));
        new CacheStore(context).write("crash.log", new ByteArrayData(trace.toString().getBytes()), null);
        host.call(new Object[] {e});
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
