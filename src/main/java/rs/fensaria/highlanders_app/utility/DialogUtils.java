package rs.fensaria.highlanders_app.utility;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Builds, shows and closes the app's MaterialDialogs.
 */
public class DialogUtils {

    /**
     * A dialog showing the given layout; its views are reached through getCustomView().
     */
    public static MaterialDialog createDialog(Context context, int layoutRes) {
        // Returns null for a null, finishing or destroyed context; show() and dismissDialog()
        // accept null.
        if (!AppUtils.isContextValid(context)) return null;
        // false: the layout is not wrapped in a scroll view.
        return new MaterialDialog.Builder(context)
                .customView(layoutRes, false)
                .build();
    }

    public static void show(MaterialDialog dialog) {
        // Checking isShowing keeps a repeated call from showing the dialog twice.
        if (dialog != null && !dialog.isShowing())
            dialog.show();
    }

    public static void dismissDialog(MaterialDialog dialog) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    public static void setDialogButton(TextView button, int textRes, View.OnClickListener listener) {
        if (button != null) {
            button.setText(textRes);
            button.setOnClickListener(listener);
        }
    }
}
