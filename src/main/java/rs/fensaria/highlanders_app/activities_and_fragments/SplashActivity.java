/*
 * Shows a splash screen, then after a delay opens the next screen. On first run that is the user
 * guide; otherwise it is the home screen or, when launched from a notification, the profile or
 * chat view. readNotificationExtra sets the two flags that pick both the target and the delay. The
 * delayed task also either starts background services or writes a fresh user record, depending on
 * the stored user.
 */
package rs.fensaria.highlanders_app.activities_and_fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.HomeActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ProfileActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_user_guide.UserGuideActivity;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.models.HLUser;
import rs.fensaria.highlanders_app.services.FetchingOperationsService;
import rs.fensaria.highlanders_app.services.HandleChatsUpdateService;
import rs.fensaria.highlanders_app.utility.AppPreferences;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.Logger;

import us.highlanders.app.R;

public class SplashActivity extends BaseActivity {

    public static final String TAG = SplashActivity.class.getCanonicalName();

    private boolean openProfileOnStart = false;
    private boolean openChatOnStart = false;

    /**
     * Holds the delayed navigation task so onDestroy can cancel it.
     */
    private Handler handler;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        setRootContent(R.id.root_content);

        readNotificationExtra();

        handler = new Handler();
        // The delay is 750 ms when a notification flag is set and 2000 ms otherwise; the task is
        // posted to the Handler created here in onCreate.
        handler.postDelayed(() -> {
            Intent intent = new Intent();
            // First run takes priority over any notification flag.
            if (AppPreferences.isFirstOpen(SplashActivity.this)) {
                intent.setClass(SplashActivity.this, UserGuideActivity.class);
                intent.putExtra("extra_param_1", UserGuideActivity.GuideMode.FIRST_OPEN);
            } else {
                intent.setClass(SplashActivity.this, HomeActivity.class);
                // Home is the default target. A generic notification swaps it for the profile
                // screen, while a chat notification keeps home and passes 3 in "extra_param_1".
                if (openProfileOnStart) {
                    intent.setClass(SplashActivity.this, ProfileActivity.class);
                    intent.putExtra("fragment_code", 26);
                    intent.putExtra("extra_param_5", true);
                } else if (openChatOnStart) {
                    intent.putExtra("extra_param_1", 3);
                }

                // With a valid Realm and user, the id is logged unless it equals the fixed
                // excluded id. The fetching and chat services start only for a user not acting as
                // an interest. Otherwise an empty HLUser is written.
                if (HLApp.isRealmValid(realm) && currentUser != null && currentUser.isValid()) {
                    HLUser hlUser = new HLUser().readUser(realm);
                    String userId = hlUser.getId();
                    if (AppUtils.isStringValid(userId) && !userId.equals("73058227abd6ad0a622f1a6b"))
                        Logger.log(TAG, "USER_ID: " + userId);

                    if (!currentUser.isActingAsInterest()) {
                        FetchingOperationsService.startService(getApplicationContext());
                        HandleChatsUpdateService.startService(getApplicationContext());
                    }
                } else
                    new HLUser().write(realm);
            }

            startActivity(intent);
            finish();
            overridePendingTransition(0, R.anim.alpha_out);
        }, openProfileOnStart || openChatOnStart ? 750 : 2000);
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash before the delay ends drops the pending start of the next screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected void readNotificationExtra() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("notification_received")) {
                String notificationExtra = intent.getStringExtra("notification_received");
                if (AppUtils.isStringValid(notificationExtra)) {
                    // Unknown values leave both flags false, which gives the plain home target and
                    // the full delay.
                    switch (notificationExtra) {
                        case "notification_generic":
                            openProfileOnStart = true;
                            break;
                        case "notification_chat_unsent_messages":
                        case "notification_chat":
                            openChatOnStart = true;
                            break;
                    }
                }
            }
        }
    }
}
