package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapters.TextOptionsAdapter;

import rs.fensaria.highlanders_app.activities_and_fragments.LegacyContactSelectionActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;

import us.highlanders.app.R;

/**
 * The legacy contact trigger of the security section: the legacy contact is the one who tells of
 * the user's passing; the row opens the choice of one among the inner circle.
 */
public class AlertFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = AlertFragment.class.getCanonicalName();

    private SettingsCallback settingsCallback;

    public static AlertFragment newInstance() {
        AlertFragment fragment = new AlertFragment();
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
                new CharSequence[] { getString(R.string.wishes_btn_legacy_contact) }, null));
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();

        settingsCallback.setToolbarTitle(R.string.settings_legacy_contact);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent(getContext(), LegacyContactSelectionActivity.class));
    }
}
