package rs.fensaria.highlanders_app.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * Opens the app's pages: activities started with a fragment code, and fragments put into a page
 * container as back-stack entries.
 */
public class FragmentNavigator {

    /**
     * Starts the activity with the bundle's extras plus the int extras "fragment_code" (the page to
     * show first) and "request_code".
     */
    public static void openActivity(Context context, Bundle extras, int fragmentCode, int requestCode, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        if (extras != null)
            intent.putExtras(extras);
        // Written after the bundle, so they replace any "fragment_code" or "request_code" it
        // carried.
        intent.putExtra("fragment_code", fragmentCode);
        intent.putExtra("request_code", requestCode);
        // Android requires NEW_TASK when starting from a context that is not an activity.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openActivity(Context context, Bundle extras, int fragmentCode, int requestCode, Class<?> activityClass,
                                    int enterAnim, int exitAnim) {
        openActivity(context, extras, fragmentCode, requestCode, activityClass);
        // The transition is set right after startActivity; other contexts get the default
        // animation.
        if (context instanceof Activity)
            ((Activity) context).overridePendingTransition(enterAnim, exitAnim);
    }

    /**
     * Puts the fragment into the container under the tag, as a back-stack entry of the same name;
     * the target, when given, gets the fragment's result under the request code.
     */
    public static void addFragment(FragmentTransaction transaction, int containerId, Fragment fragment, String tag,
                                   Fragment target, int requestCode) {
        addFragment(transaction, containerId, fragment, tag, target, requestCode, tag);
    }

    public static void addFragment(FragmentTransaction transaction, int containerId, Fragment fragment, String tag,
                                   Fragment target, int requestCode, String backStackName) {
        if (target != null)
            fragment.setTargetFragment(target, requestCode);
        // replace removes whatever the container holds; pressing Back pops this entry and brings
        // it back.
        transaction.replace(containerId, fragment, tag);
        // The entry's name lets popBackStack(name, ...) return to this point.
        transaction.addToBackStack(backStackName);
    }

    /**
     * Shows again a fragment that the manager already holds, in the container it was put in.
     */
    public static void showFragment(FragmentTransaction transaction, Fragment fragment, Fragment target, int requestCode) {
        if (target != null)
            fragment.setTargetFragment(target, requestCode);
        // An added fragment is only shown; otherwise its getId() and getTag() must still name the
        // container and tag of an earlier add.
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.replace(fragment.getId(), fragment, fragment.getTag());
            transaction.addToBackStack(fragment.getTag());
        }
    }
}
