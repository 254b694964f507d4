package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import app.adapters.TextOptionsAdapter;

import rs.fensaria.highlanders_app.models.enums.PrivacyPostVisibilityEnum;

import us.highlanders.app.R;

/**
 * Options of one privacy entry (the post visibility): each row is an audience, and choosing one
 * opens the page picking its users or circles, which saves the choice.
 */
public class PrivacyEntrySettings extends SettingsPageFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = PrivacyEntrySettings.class.getCanonicalName();

    /**
     * Operation of a settings request.
     */
    public enum SettingsOperation {
        SET
    }

    /**
     * A setting sent to the server: the privacy entry, the value chosen for it and the keys of
     * the users or circles it holds.
     */
    public static class SettingsPayload implements Serializable {

        /**
         * values starts as an empty list. getValues returns that same list, so a caller adding to
         * it changes the payload, and setValues replaces it outright.
         */
        private int entry;
        private int value;
        private ArrayList<String> values = new ArrayList<>();

        public SettingsPayload(int entry, int value) {
            this.entry = entry;
            this.value = value;
        }

        public int getEntry() {
            return entry;
        }

        public int getValue() {
            return value;
        }

        public Collection<String> getValues() {
            return values;
        }

        public void setValues(ArrayList<String> values) {
            this.values = values;
        }
    }

    /** The privacy entry (PrivacyEntriesEnum value) and its row label, shown as title */
    private int entry;
    private String label;

    /**
     * The entry and label travel under "extra_param_1" and "extra_param_2"; onCreateView reads
     * them back under the same keys.
     */
    public static PrivacyEntrySettings newInstance(int entry, String label) {
        Bundle args = new Bundle();
        args.putInt("extra_param_1", entry);
        args.putString("extra_param_2", label);

        PrivacyEntrySettings fragment = new PrivacyEntrySettings();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getInt returns 0 when the key is absent. Without arguments at all, entry
            // stays 0 and label null.
            entry = args.getInt("extra_param_1");
            label = args.getString("extra_param_2");
        }

        // one row per audience, in the order of PrivacyPostVisibilityEnum
        CharSequence[] options = new CharSequence[] {
                getString(R.string.settings_privacy_pv_sel_users),
                getString(R.string.settings_privacy_pv_sel_circles)
        };

        return newListView(container, new TextOptionsAdapter(getActivity(), R.layout.item_settings_entry,
                options, SettingsPrivacySecurityFragment.SettingsSection.PRIVACY), this);
    }

    @Override
    public void onResume() {
        super.onResume();

        settingsCallback.setToolbarTitle(label);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A row that has no matching constant would throw ArrayIndexOutOfBoundsException here.
        PrivacyPostVisibilityEnum visibility = PrivacyPostVisibilityEnum.values()[position];
        // The value sent is the ordinal, so reordering PrivacyPostVisibilityEnum changes the
        // number that reaches the server.
        settingsCallback.updatePrivacyVisibility(new SettingsPayload(entry, visibility.ordinal()), visibility);
    }
}
