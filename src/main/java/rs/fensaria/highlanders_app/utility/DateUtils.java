package rs.fensaria.highlanders_app.utility;

import android.content.Context;
import android.os.Vibrator;

import java.util.Date;

/**
 * Date checks, and the ringing vibration of calls.
 */
public class DateUtils {

    /**
     * Starts at once, vibrates 1 s and pauses 1 s; the repeat index 0 below loops it until
     * cancel().
     */
    private static final long[] RINGING_PATTERN = {0, 1000, 1000};

    public static boolean isToday(Date date) {
        // Compares with the current day in the device's time zone.
        return android.text.format.DateUtils.isToday(date.getTime());
    }

    /**
     * Vibrates in the ringing pattern until called with stop true.
     */
    public static void vibrateRinging(Context context, boolean stop) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) return;
        if (stop)
            vibrator.cancel();
        else
            vibrator.vibrate(RINGING_PATTERN, 0);
    }

    public static void vibrateRinging(Context context) {
        vibrateRinging(context, false);
    }
}
