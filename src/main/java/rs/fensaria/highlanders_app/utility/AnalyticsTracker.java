package rs.fensaria.highlanders_app.utility;

import android.content.Context;

/**
 * Records the screens the user opens (in the app's log).
 */
public class AnalyticsTracker {

    public static void trackScreen(Context context, String screenName) {
        // Writes one debug line, e.g. "Screen: Home", tagged AnalyticsTracker.
        Logger.log("AnalyticsTracker", "Screen: " + screenName);
    }
}
