package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.notifications;

import android.content.Context;
import android.content.Intent;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.HomeActivity;

/**
 * Intent that goes back to the home screen, on the current tab or on the first one if none is set.
 */
class HomeIntent extends Intent {

    HomeIntent(NotificationsFragment fragment, Context context, Class activity) {

        super(context, activity);

        // A current tab of -1 means none is set, so tab 1 is used instead; any other value is
        // passed through unchanged.
        int tab = HomeActivity.getCurrentTab() == -1 ? 1
                                                       : HomeActivity.getCurrentTab();

        // The home activity reads the tab from this key; SinglePostActivity uses the same key to
        // open tab 2.
        putExtra("extra_param_1", tab);
    }
}
