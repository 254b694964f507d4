package rs.fensaria.highlanders_app.utility;

import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

/**
 * Makes the web addresses in a post's text open when tapped.
 */
public class ProfileActionHandler {

    public static void applyTo(TextView textView) {
        Linkify.addLinks(textView, Linkify.WEB_URLS);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
