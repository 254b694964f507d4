package rs.fensaria.highlanders_app.utility;

import android.util.Log;

/**
 * The app's log.
 */
public class Logger {

    public static void log(String tag, String message) {
        // Log rejects a null message, so String.valueOf turns null into "null".
        Log.d(tag, String.valueOf(message));
    }

    public static void error(String tag, Object message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }
}
