package app.log;

import android.content.Context;
import android.util.Log;

/**
 * The app's log: static calls that write a tag and a message to android.util.Log.
 */
public final class Logger {

    private Logger() {
    }

    /** Writes a debug line. */
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    /** Writes a debug line. */
    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    /** Writes an info line. */
    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    /** Writes an info line. */
    public static void log(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    /** Writes an info line; the context is the caller's. */
    public static void log(Context context, String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    /** Writes a warning line. */
    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    /** Writes an error line. */
    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /** Writes an error line; the context is the caller's. */
    public static void e(Context context, String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
