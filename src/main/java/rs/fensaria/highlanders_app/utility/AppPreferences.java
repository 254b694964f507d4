package rs.fensaria.highlanders_app.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in its SharedPreferences.
 */
public class AppPreferences {

    private static final String PREFS_NAME = "hl_preferences";
    private static final String KEY_GUIDE_COMPLETED = "guide_completed";
    private static final String KEY_SERVER_ADDRESS = "server_address";
    private static final String KEY_PUSH_TOKEN = "push_token";

    private static SharedPreferences get(Context context) {
        // The application context is used, so any context, even a finishing activity, reads the
        // same preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True until the user guide has been completed.
     */
    public static boolean isFirstOpen(Context context) {
        // A missing key reads as false, so a fresh install counts as a first open.
        return !get(context).getBoolean(KEY_GUIDE_COMPLETED, false);
    }

    /**
     * apply() writes to disk in the background; a later read in this process already sees the new
     * value.
     */
    public static void setGuideCompleted(Context context, boolean completed) {
        get(context).edit().putBoolean(KEY_GUIDE_COMPLETED, completed).apply();
    }

    /**
     * The address of the app's server, e.g. "ws://host:port/"; null while not set.
     */
    public static String getServerAddress(Context context) {
        return get(context).getString(KEY_SERVER_ADDRESS, null);
    }

    public static void setServerAddress(Context context, String address) {
        get(context).edit().putString(KEY_SERVER_ADDRESS, address).apply();
    }

    /**
     * The push-messaging token of the device; null while the app has none.
     */
    public static String getPushToken(Context context) {
        return get(context).getString(KEY_PUSH_TOKEN, null);
    }
}
