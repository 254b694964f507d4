/*
 * Fills a list of help entries with one text row each, reusing recycled rows and marking even
 * positions as activated so the row layout can style alternate rows.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import rs.fensaria.highlanders_app.models.SettingsHelpElement;
import rs.fensaria.highlanders_app.utility.AppUtils;

import us.highlanders.app.R;

public class SettingsHelpAdapter extends ArrayAdapter<SettingsHelpElement> {

    private int layoutRes;


    public SettingsHelpAdapter(Context context, int resource, List<SettingsHelpElement> objects) {
        super(context, resource, objects);
        this.layoutRes = resource;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SettingsHelpElement item = this.getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(this.getContext()).inflate(this.layoutRes, parent, false);
        }

        // Looked up on every call, since no holder caches it.
        TextView itemText = convertView.findViewById(R.id.action_text);

        // The check uses the element's toString, while the text shown comes from getName. An
        // invalid item leaves a recycled row's text and activated state unchanged. Example:
        // positions 0 and 2 are activated, while 1 and 3 are not.
        if (item != null && AppUtils.isStringValid(item.toString())) {
            itemText.setText(item.getName());

            // odd/even states
            convertView.setActivated(position % 2 == 0);
        }
        return convertView;
    }
}
