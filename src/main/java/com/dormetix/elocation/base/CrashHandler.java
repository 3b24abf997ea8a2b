/*
 * Installs one shared handler for exceptions that no thread catches. It logs each failure, then
 * hands it on to the default handler that was in place before init ran, so the platform's usual
 * crash handling still follows.
 */
package com.dormetix.elocation.base;

import android.content.Context;

import com.dormetix.elocation.util.Logger;

/**
 * 描述：全局异常捕获，记录日志后交给系统原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final CrashHandler INSTANCE = new CrashHandler();

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * The check stops a repeated call from recording this handler as its own predecessor, which
     * would make uncaughtException call itself without end.
     */
    public void init(Context context) {
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Logger.e("CrashHandler", "uncaughtException: " + thread.getName(), ex);
        // With no earlier handler recorded, the exception is only logged.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
