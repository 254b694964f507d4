/*
 * Builds the support list from R.array.settings_support and turns row clicks into calls on the
 * hosting SettingsCallback; it sends nothing to the server, so it never listens for replies.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.adapters.TextOptionsAdapter;

import rs.fensaria.highlanders_app.models.SettingsHelpElement;

import us.highlanders.app.R;

/**
 * The support entry of the main settings list: the user guide, and feedback to the support sent
 * with the user's e-mail address.
 */
public class HelpContactFragment extends SettingsPageFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = HelpContactFragment.class.getCanonicalName();

    public static HelpContactFragment newInstance() {
        HelpContactFragment fragment = new HelpContactFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The rows come straight from the resource array, so adding a row there needs a matching
        // branch in onItemClick.
        return newListView(container, new TextOptionsAdapter(getActivity(), R.layout.item_settings_entry,
                getResources().getStringArray(R.array.settings_support), null), this);
    }

    @Override
    public void onResume() {
        super.onResume();

        settingsCallback.setToolbarTitle(R.string.settings_main_support);
    }

    /**
     * Row 0 opens the user guide. Every other position opens the feedback page with an empty
     * SettingsHelpElement, the user's e-mail and the STATIC type, so with two rows, row 1 is
     * feedback.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // rows as in R.array.settings_support
        if (position == 0)
            settingsCallback.openUserGuide();
        else
            settingsCallback.openHelpElementWithAction(new SettingsHelpElement(), currentUser.getEmail(),
                    HelpYesNoFragment.SettingsType.STATIC);
    }
}
