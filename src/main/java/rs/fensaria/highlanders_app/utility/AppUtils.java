/*
 * Gathers stateless static helpers used across the app. isEmailValid, isValidUrl and
 * areStringsValid build on isStringValid as the shared null-and-blank test, and the version checks
 * compare Build.VERSION.SDK_INT with a platform constant. The view helpers cover colors, density
 * conversion, fonts, spans, the soft keyboard and swipe refresh. The account helpers open links,
 * send guests to LoginActivity, and sign out by wiping the Realm before restarting at the login
 * screen.
 */
package rs.fensaria.highlanders_app.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;

import java.text.NumberFormat;

import io.realm.Realm;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_login.LoginActivity;
import rs.fensaria.highlanders_app.models.HLUser;
import rs.fensaria.highlanders_app.utility.realm.RealmUtils;
import us.highlanders.app.R;

/**
 * Static helpers for strings, views, versions and links.
 */
public class AppUtils {

    // Strings

    /**
     * True for a non-null text with at least one non-blank character.
     */
    public static boolean isStringValid(String text) {
        // trim() makes whitespace-only text invalid: "  " fails, " a " passes.
        return text != null && !text.trim().isEmpty();
    }

    public static boolean areStringsValid(String... texts) {
        // A null array fails, but a call with no arguments passes because the loop never runs; one
        // invalid entry fails the whole set.
        if (texts == null) return false;
        for (String text : texts) {
            if (!isStringValid(text)) return false;
        }
        return true;
    }

    public static boolean isEmailValid(String email) {
        // The null and blank check runs first so the matcher never gets null; the pattern must
        // cover the whole string.
        return isStringValid(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A password needs at least 8 characters (R.string.error_invalid_password).
     */
    public static boolean isValidPassword(String password) {
        // Counts characters only, so eight spaces pass; null fails.
        return password != null && password.length() >= 8;
    }

    public static boolean isValidUrl(String url) {
        return isStringValid(url) && Patterns.WEB_URL.matcher(url).matches();
    }

    public static CharSequence fromHtml(String html) {
        // Null becomes an empty string, giving empty text instead of a parse of null.
        return HtmlCompat.fromHtml(html != null ? html : "", HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    public static String formatDisplayName(String name) {
        return name != null ? name.trim() : "";
    }

    public static String formatNumber(double number) {
        // Uses the default locale and its default of at most three fraction digits, e.g. 1234.5678
        // becomes "1,234.568" in an English locale.
        return NumberFormat.getInstance().format(number);
    }

    // Context and versions

    /**
     * False for a null context and for an activity that is finishing or destroyed.
     */
    public static boolean isContextValid(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        // Any context that is not an activity counts as valid when it is not null.
        return context != null;
    }

    public static boolean canEnableWebDebugging() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean hasOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean hasPie() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both give false.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Images of the diary lists load through the view (the request follows the view's fragment),
     * not through the context.
     */
    public static boolean useContextImageLoading() {
        return false;
    }

    // Views

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static int getColor(Resources resources, int colorRes) {
        return ResourcesCompat.getColor(resources, colorRes, null);
    }

    public static int dpToPx(float dp, Resources resources) {
        // Scales by display density and rounds to the nearest pixel, e.g. 1.5 dp at density 1.5 is
        // 2.25 px, returned as 2.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }

    /**
     * Sets the font family named by the string resource, e.g. "sans-serif-medium".
     */
    public static void applyFont(TextView textView, int fontNameRes) {
        textView.setTypeface(Typeface.create(textView.getContext().getString(fontNameRes), Typeface.NORMAL));
    }

    public static void applySpansToTextView(TextView textView, int textRes, Object span) {
        SpannableString text = new SpannableString(textView.getContext().getString(textRes));
        // The span covers the whole string; the exclusive-exclusive flags keep text inserted at
        // either end outside it.
        text.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(text);
    }

    public static void hideKeyboard(View view) {
        if (view == null) return;
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null)
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) return;
        View view = activity.getCurrentFocus();
        // With no focused view the window's decor view is used, since any view of the window
        // supplies the token the manager needs.
        hideKeyboard(view != null ? view : activity.getWindow().getDecorView());
    }

    public static void showKeyboard(View view) {
        // The view must not be null here, unlike in hideKeyboard.
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null)
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void showKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        showKeyboard(view != null ? view : activity.getWindow().getDecorView());
    }

    /**
     * True when the window does not resize yet for the soft keyboard.
     */
    public static boolean shouldAdjustResize(Activity activity) {
        // Masks out the adjust bits of softInputMode and compares them with ADJUST_RESIZE, so
        // ADJUST_PAN or an unspecified mode gives true; an invalid activity gives false.
        return isContextValid(activity) && (activity.getWindow().getAttributes().softInputMode
                & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST) != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    /**
     * Finds the page's SwipeRefreshLayout (R.id.swipe_refresh_layout) and sets its listener.
     */
    public static SwipeRefreshLayout setupSwipeRefresh(View root, SwipeRefreshLayout.OnRefreshListener listener) {
        SwipeRefreshLayout layout = root.findViewById(R.id.swipe_refresh_layout);
        if (layout != null && listener != null)
            layout.setOnRefreshListener(listener);
        // Returns null when the root lacks the id; setRefreshing accepts that null.
        return layout;
    }

    public static void setRefreshing(SwipeRefreshLayout layout, boolean refreshing) {
        if (layout != null)
            layout.setRefreshing(refreshing);
    }

    // Links and accounts

    /**
     * Opens the address in the app that handles it (the browser for web links).
     */
    public static void openUri(Context context, String uri) {
        if (context == null || !isStringValid(uri)) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no app handles the address, startActivity throws ActivityNotFoundException, which
        // is not caught here.
        context.startActivity(intent);
    }

    /**
     * A guest (a user without id) may not act: the login screen opens and true is returned.
     */
    public static boolean isActionBlocked(Activity activity, HLUser user) {
        // A null user and a blank id are both treated as a guest.
        if (user == null || !isStringValid(user.getId())) {
            activity.startActivity(new Intent(activity, LoginActivity.class));
            return true;
        }
        return false;
    }

    /**
     * Ends the session on this device: the stored data is deleted and the login screen opens.
     */
    public static void logout(Activity activity, MaterialDialog dialog) {
        DialogUtils.dismissDialog(dialog);

        Realm realm = RealmUtils.getRealmInstance();
        // deleteAll removes every object in this Realm, inside one transaction, before the
        // instance is closed.
        realm.executeTransaction(r -> r.deleteAll());
        RealmUtils.closeRealm(realm);

        Intent intent = new Intent(activity, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK clears the existing task, so Back cannot return to
        // signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
