/*
 * Writes to Android's log only while a shared static debuggable flag is true, and the flag starts
 * false.
 */
package com.galvenor.notifications.common;

import android.util.Log;

public class Logger {
    /**
     * Shared by all three methods and changed only by setDebuggable.
     */
    private static boolean debuggable = false;

    public static void log(String tag, String msg){
        if (debuggable) {
            Log.v(tag, msg);
        }
    }

    public static void warning(String tag, String msg){
        if (debuggable) {
            Log.w(tag, msg);
        }
    }

    public static void error(String tag, String msg){
        if (debuggable) {
            Log.e(tag, msg);
        }
    }

    public static void setDebuggable(boolean debuggable) {
        Logger.debuggable = debuggable;
    }
}
