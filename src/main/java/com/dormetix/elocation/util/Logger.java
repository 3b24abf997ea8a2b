/*
 * Forwards to android.util.Log only when the static level is at or below the severity of the call.
 */
package com.dormetix.elocation.util;

import android.util.Log;

/**
 * 描述：日志工具，只输出不低于 level 的日志（级别同 android.util.Log：2 verbose ... 6 error）
 */
public class Logger {

    /**
     * Public and mutable. Setting it to Log.WARN drops d and i calls but keeps w and e.
     */
    public static int level = Log.VERBOSE;

    public static void d(String tag, String msg) {
        if (level <= Log.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (level <= Log.INFO) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (level <= Log.WARN) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (level <= Log.ERROR) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (level <= Log.ERROR) {
            Log.e(tag, msg, tr);
        }
    }

    /**
     * 输出异常堆栈
     */
    public static void print(Throwable tr) {
        // The message is the throwable's toString, or "null" for a null argument.
        e("Logger", String.valueOf(tr), tr);
    }
}
