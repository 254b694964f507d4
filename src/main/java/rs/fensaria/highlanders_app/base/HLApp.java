package rs.fensaria.highlanders_app.base;

import android.app.Application;

import com.airbnb.lottie.LottieComposition;

import io.realm.Realm;

/**
 * The app's Application: sets up Realm and holds the app-wide state the screens share.
 */
public class HLApp extends Application {

    /**
     * Set in onCreate, so it is null until the Application has been created.
     */
    private static HLApp instance;

    /**
     * Set when the app has been started through its screens.
     */
    public static boolean appInitialized;

    /**
     * Set when the user switched to another identity.
     */
    public static boolean identityChanged;

    public static boolean profileVisible;

    public static boolean chatRoomsVisible;

    /**
     * Pages of the interactions lists loaded so far, 1 being the first.
     */
    public static int heartsPage = 1;
    public static int commentsPage = 1;
    public static int sharesPage = 1;

    /**
     * The device ringer mode: sounds and vibration allowed.
     */
    public static boolean ringerEnabled = true;
    public static boolean vibrateEnabled = true;

    /**
     * The wave animation of the audio posts.
     */
    public static LottieComposition audioWaveComposition;

    public static HLApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        // Must run before any activity calls Realm.getDefaultInstance, which BaseActivity.onCreate
        // does.
        Realm.init(this);
    }

    public static boolean isRealmValid(Realm realm) {
        return realm != null && !realm.isClosed();
    }

    /**
     * Forgets the state of the previous identity.
     */
    public static void resetForIdentitySwitch() {
        // Only the page counters go back to 1; the flags and the animation keep their values.
        heartsPage = 1;
        commentsPage = 1;
        sharesPage = 1;
    }
}
