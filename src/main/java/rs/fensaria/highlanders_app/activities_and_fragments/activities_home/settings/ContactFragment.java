/*
 * Shows the phone number and e-mail address passed in as plain rows, phone first, leaving out any
 * value that AppUtils.isStringValid rejects, and sets the toolbar title on resume.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.adapters.TextOptionsAdapter;

import rs.fensaria.highlanders_app.utility.AppUtils;

import us.highlanders.app.R;

/**
 * The contact details of the user: phone number and e-mail address.
 */
public class ContactFragment extends SettingsPageFragment {

    public static final String TAG = ContactFragment.class.getCanonicalName();

    public static ContactFragment newInstance(String phoneNumber, String emailAddress) {
        Bundle args = new Bundle();
        args.putString("extra_param_1", phoneNumber);
        args.putString("extra_param_2", emailAddress);

        ContactFragment fragment = new ContactFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // the values given, the missing ones left out
        List<CharSequence> details = new ArrayList<>();
        Bundle args = getArguments();
        if (args != null) {
            // Key order fixes row order: with both values the phone comes first; with only an
            // e-mail, it is the single row.
            for (String key : new String[] { "extra_param_1", "extra_param_2" }) {
                if (AppUtils.isStringValid(args.getString(key)))
                    details.add(args.getString(key));
            }
        }

        // No tap listener is given, so the rows only display the values.
        return newListView(container, new TextOptionsAdapter(getActivity(), R.layout.item_settings_entry,
                details.toArray(new CharSequence[0]), null), null);
    }

    @Override
    public void onResume() {
        super.onResume();

        settingsCallback.setToolbarTitle(R.string.settings_contact_info);
    }
}
