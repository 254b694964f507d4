package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapters.TextOptionsAdapter;

import rs.fensaria.highlanders_app.base.BaseFragment;

import us.highlanders.app.R;

/**
 * The privacy and security entry of the main settings list: it opens the privacy or the security
 * section.
 */
public class SettingsListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = SettingsListFragment.class.getCanonicalName();

    private SettingsCallback settingsCallback;

    public static SettingsListFragment newInstance() {
        SettingsListFragment fragment = new SettingsListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof SettingsCallback)
            settingsCallback = (SettingsCallback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(container.getContext());
        listView.setDivider(null);
        listView.setOnItemClickListener(this);
        listView.setAdapter(new TextOptionsAdapter(getActivity(), R.layout.item_settings_entry,
                getResources().getStringArray(R.array.settings_privacy_security), null));
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();

        settingsCallback.setToolbarTitle(R.string.settings_main_privacy_security);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // rows as in R.array.settings_privacy_security
        if (position == 0)
            settingsCallback.showPrivacySection();
        else
            settingsCallback.showSecuritySection();
    }
}
