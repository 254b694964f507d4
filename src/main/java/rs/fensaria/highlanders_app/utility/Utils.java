package rs.fensaria.highlanders_app.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rs.fensaria.highlanders_app.activities_and_fragments.WebViewActivityDocuments;

/**
 * Chat helpers: message dates and shared documents.
 */
public class Utils {

    /**
     * The time of day in the device's 12/24-hour format.
     */
    public static String formatTime(Context context, Date date) {
        // Follows the device's 12/24-hour setting: "2:05 PM" or "14:05".
        return DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * The date in the given pattern, followed by the time when withTime is true; "" for no date.
     */
    public static String formatDateWithTime(Context context, Date date, String pattern, boolean withTime) {
        if (date == null) return "";
        // A new formatter each call, as SimpleDateFormat is not thread-safe; month and day names
        // follow the default locale.
        String text = new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
        return withTime ? text + ", " + formatTime(context, date) : text;
    }

    /**
     * Opens the document viewer; with a message id, the viewer reports the document as opened.
     */
    public static void openSharedDocument(Context context, String url, String fileName, String messageId) {
        if (context == null) return;
        Intent intent = new Intent(context, WebViewActivityDocuments.class);
        intent.putExtra("extra_param_1", url);
        intent.putExtra("extra_param_2", fileName);
        // A null message id is still put, so the viewer gets no id to report.
        intent.putExtra("extra_param_3", messageId);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
