/*
 * Shows the rows of R.array.settings_privacy_security and sends each click to the hosting
 * SettingsCallback; it does no server work.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.adapters.TextOptionsAdapter;

import us.highlanders.app.R;

/**
 * The privacy and security entry of the main settings list: it opens the privacy or the security
 * section.
 */
public class SettingsListFragment extends SettingsPageFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = SettingsListFragment.class.getCanonicalName();

    public static SettingsListFragment newInstance() {
        SettingsListFragment fragment = new SettingsListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return newListView(container, new TextOptionsAdapter(getActivity(), R.layout.item_settings_entry,
                getResources().getStringArray(R.array.settings_privacy_security), null), this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is set on every resume because the toolbar is shared with the other settings
        // pages, which set their own titles.
        settingsCallback.setToolbarTitle(R.string.settings_main_privacy_security);
    }

    /**
     * Row 0 shows the privacy section and any other position shows the security one, so the array
     * must keep privacy first.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // rows as in R.array.settings_privacy_security
        if (position == 0)
            settingsCallback.showPrivacySection();
        else
            settingsCallback.showSecuritySection();
    }
}
