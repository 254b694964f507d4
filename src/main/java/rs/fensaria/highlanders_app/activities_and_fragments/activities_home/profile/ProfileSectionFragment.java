/*
 * Shows the fixed rows of R.array.settings_personal_details in a plain list and forwards each tap
 * to the host activity through SettingsCallback. The callback is taken from the context in
 * onAttach. onResume sets the toolbar title to the given section name, or to
 * settings_main_personal when none is valid.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapters.TextOptionsAdapter;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings.SettingsCallback;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.utility.AppUtils;

import us.highlanders.app.R;

/**
 * The personal details entry of the settings: the sections of the user's profile kept there, its
 * contact details, folders and circles. The title is the section name given, or the entry's.
 */
public class ProfileSectionFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = ProfileSectionFragment.class.getCanonicalName();

    private String sectionName;

    /**
     * Set only when the host implements SettingsCallback; onResume and onItemClick call it
     * directly, so the host is expected to implement it.
     */
    private SettingsCallback settingsCallback;

    public static ProfileSectionFragment newInstance(String sectionName) {
        Bundle args = new Bundle();
        args.putString("extra_param_1", sectionName);

        ProfileSectionFragment fragment = new ProfileSectionFragment();
        fragment.setArguments(args);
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
        if (getArguments() != null)
            sectionName = getArguments().getString("extra_param_1");

        // Built in code with the container's context and dividers off, so no layout file is
        // inflated.
        ListView listView = new ListView(container.getContext());
        listView.setDivider(null);
        listView.setOnItemClickListener(this);
        listView.setAdapter(new TextOptionsAdapter(getActivity(), R.layout.item_settings_entry,
                getResources().getStringArray(R.array.settings_personal_details), null));
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (AppUtils.isStringValid(sectionName))
            settingsCallback.setToolbarTitle(sectionName);
        else
            settingsCallback.setToolbarTitle(R.string.settings_main_personal);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // rows as in R.array.settings_personal_details
        switch (position) {
            // Positions past 2 fall through the switch and do nothing.
            case 0:
                // The contact page gets the phone number and e-mail from currentUser, not from the
                // server.
                settingsCallback.updateContactInfo(currentUser.getPhoneNumber(), currentUser.getEmail());
                break;
            case 1:
                settingsCallback.openFolders();
                break;
            case 2:
                settingsCallback.openCircles();
                break;
        }
    }
}
