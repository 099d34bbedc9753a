/*
 * Wraps android.util.Log under the fixed tag FIR; error always logs, and log writes at warning
 * level under the caller's own tag whatever isDebug holds.
 */
package im.fir.sdk.utils;

import android.util.Log;

/**
 * SDK的日志，debug和info只在调试模式下打印
 */
public final class LogUtil {

    private static final String TAG = "FIR";

    public static boolean isDebug = false;

    public static void debug(String msg) {
        if (isDebug) Log.d(TAG, msg);
    }

    public static void info(String msg) {
        if (isDebug) Log.i(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.w(tag, msg);
    }
}
