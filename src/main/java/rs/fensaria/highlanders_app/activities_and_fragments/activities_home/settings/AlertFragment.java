package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.adapters.TextOptionsAdapter;

import rs.fensaria.highlanders_app.activities_and_fragments.LegacyContactSelectionActivity;

import us.highlanders.app.R;

/**
 * The legacy contact trigger of the security section: the legacy contact is the one who tells of
 * the user's passing; the row opens the choice of one among the inner circle.
 */
public class AlertFragment extends SettingsPageFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = AlertFragment.class.getCanonicalName();

    public static AlertFragment newInstance() {
        AlertFragment fragment = new AlertFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A single row, so any click on the list opens the selection.
        return newListView(container, new TextOptionsAdapter(getActivity(), R.layout.item_settings_entry,
                new CharSequence[] { getString(R.string.wishes_btn_legacy_contact) }, null), this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host toolbar is retitled on every resume, so coming back to this page restores its
        // title.
        settingsCallback.setToolbarTitle(R.string.settings_legacy_contact);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent(getContext(), LegacyContactSelectionActivity.class));
    }
}
