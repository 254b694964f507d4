/*
 * Renders a settings list that mixes plain strings and HLIdentity entries, all inflated from one
 * layout with text in action_text. Strings are shown as they are, and identities are formatted
 * into the manage string with their name. Rows alternate their activated state. In the SECURITY
 * section, the row whose position maps to DELETE_ACCOUNT gets a semi-bold font.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings.SettingsPrivacySecurityFragment;
import rs.fensaria.highlanders_app.models.HLIdentity;
import rs.fensaria.highlanders_app.models.enums.SecurityEntriesEnum;
import rs.fensaria.highlanders_app.utility.AppUtils;

import us.highlanders.app.R;

public class SettingsItemsAdapter extends ArrayAdapter<Object> {

	private int layoutResId;
	private SettingsPrivacySecurityFragment.SettingsSection section;

	public SettingsItemsAdapter(Context context, int resource, List<Object> items, SettingsPrivacySecurityFragment.SettingsSection section) {
		super(context, resource, items);
		this.layoutResId = resource;
		this.section = section;
	}

	@Override
	public int getViewTypeCount() {
		// Type 0 is for String items and type 1 for HLIdentity items. Any other item falls through
		// to the superclass type.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		Object item = getItem(position);

		if (item instanceof String) {
			return 0;

		} else if (item instanceof HLIdentity) {
			return 1;
		}

		return super.getItemViewType(position);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Object item = getItem(position);

		// Both types use the same layout, so a recycled view is reused without checking its type.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			view = inflater.inflate(layoutResId, parent, false);
		}

		TextView textView = view.findViewById(R.id.action_text);
		if (item != null) {
			String text = null;
			if (getItemViewType(position) == 0) {
				text = (String) item;

			} else if (getItemViewType(position) == 1) {
				text = getContext().getString(R.string.settings_main_manage, ((HLIdentity) item).getName());
			}

			// When no valid text results, the row is left as the recycled view had it.
			if (AppUtils.isStringValid(text)) {
				textView.setText(text);
				// Even positions are activated (0, 2, 4...) and odd ones are not, which stripes
				// the rows.
				view.setActivated(position % 2 == 0);
				// the regular font, which a recycled delete-account row had replaced
				textView.setTypeface(Typeface.DEFAULT);

				// check for special case
				if (section != null && section == SettingsPrivacySecurityFragment.SettingsSection.SECURITY) {
					// The row position is mapped straight to an entry, so the item order must
					// match the order SecurityEntriesEnum.toEnum expects.
					SecurityEntriesEnum entry = SecurityEntriesEnum.toEnum(position);
					if (entry != null && entry == SecurityEntriesEnum.DELETE_ACCOUNT) {
						AppUtils.applyFont(textView, R.string.osSemiBold);
					}
				}
			}
		}

		return view;
	}
}
