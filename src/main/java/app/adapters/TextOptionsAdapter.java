/*
 * Shows a fixed array of text options with one layout, text going into action_text. Even rows are
 * activated for striping. In the SECURITY section, the row whose position maps to DELETE_ACCOUNT
 * is switched to a semi-bold font.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings.SettingsPrivacySecurityFragment;
import rs.fensaria.highlanders_app.models.enums.SecurityEntriesEnum;
import rs.fensaria.highlanders_app.utility.AppUtils;

import us.highlanders.app.R;

public class TextOptionsAdapter extends ArrayAdapter<CharSequence> {

	private int layoutResId;
	private SettingsPrivacySecurityFragment.SettingsSection section;

	public TextOptionsAdapter(Context context, int resource, CharSequence[] items, SettingsPrivacySecurityFragment.SettingsSection section) {
		super(context, resource, items);
		this.layoutResId = resource;
		this.section = section;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		CharSequence item = getItem(position);

		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			view = inflater.inflate(layoutResId, parent, false);
		}

		TextView textView = view.findViewById(R.id.action_text);
		// Validity is checked on the plain string, but the original CharSequence is set, so any
		// styling spans it carries are kept.
		if (item != null && AppUtils.isStringValid(item.toString())) {
			textView.setText(item);
			// Positions 0, 2, 4... are activated and odd positions are not.
			view.setActivated(position % 2 == 0);
			// the regular font, which a recycled delete-account row had replaced
			textView.setTypeface(Typeface.DEFAULT);

			// check for special case
			if (section != null && section == SettingsPrivacySecurityFragment.SettingsSection.SECURITY) {
				// The position is converted straight into an entry, so the array order must match
				// SecurityEntriesEnum.toEnum.
				SecurityEntriesEnum entry = SecurityEntriesEnum.toEnum(position);
				if (entry != null && entry == SecurityEntriesEnum.DELETE_ACCOUNT) {
					AppUtils.applyFont(textView, R.string.osSemiBold);
				}
			}
		}

		return view;
	}
}
