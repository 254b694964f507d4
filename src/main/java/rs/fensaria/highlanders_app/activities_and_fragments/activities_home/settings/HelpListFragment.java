/*
 * Shows one level of the help tree. onCreateView reads the parent element from the arguments,
 * onResume asks the server for its entries, and onServerResponse replaces the rows with the
 * entries of the reply. listenToServer runs in onStart, before the request in onResume, so the
 * reply reaches this page. A click either opens the entry's text page or asks the callback to open
 * that entry's own level.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import app.adapters.SettingsHelpAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.fensaria.highlanders_app.models.SettingsHelpElement;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;

import us.highlanders.app.R;

/**
 * One level of the help: the entries the server holds under the given element (a new element for
 * the root). An entry with a text is a final page and opens with the yes/no feedback; any other
 * opens its own list.
 */
public class HelpListFragment extends SettingsPageFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = HelpListFragment.class.getCanonicalName();

    private SettingsHelpElement helpElement;

    /**
     * The adapter holds this same list. It is cleared and refilled in place, never replaced, so
     * notifyDataSetChanged shows the new rows.
     */
    private final List<SettingsHelpElement> items = new ArrayList<>();
    private SettingsHelpAdapter adapter;

    public static HelpListFragment newInstance(SettingsHelpElement element) {
        Bundle args = new Bundle();
        args.putSerializable("extra_param_1", element);

        HelpListFragment fragment = new HelpListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        listenToServer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null)
            helpElement = (SettingsHelpElement) getArguments().getSerializable("extra_param_1");

        adapter = new SettingsHelpAdapter(getActivity(), R.layout.item_settings_entry, items);

        return newListView(container, adapter, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        settingsCallback.setToolbarTitle(R.string.settings_main_help);

        Object[] message = null;
        try {
            message = MessageBuilder.buildElementsRequest(helpElement);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest(message);
    }

    @Override
    public void onServerResponse(int actionCode, JSONArray response) {
        super.onServerResponse(actionCode, response);

        // [ { "_id": element id, "items": [ entries ] } ]
        JSONObject data = response != null ? response.optJSONObject(0) : null;
        // Only action code 1820 is handled, and only when the reply has an object first. A null
        // reply, or one whose first item is not an object, leaves the rows as they were.
        if (actionCode == 1820 && data != null) {
            JSONArray entries = data.optJSONArray("items");
            items.clear();
            // A missing "items" array still clears the list and shows an empty level. Items that
            // are not objects are skipped, so [obj, 5, obj] gives two rows.
            for (int i = 0; entries != null && i < entries.length(); i++) {
                if (entries.optJSONObject(i) != null)
                    items.add(new SettingsHelpElement().deserializeToClass(entries.optJSONObject(i)));
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onServerError(int actionCode, int errorCode) {
        super.onServerError(actionCode, errorCode);

        if (actionCode == 1820)
            pageCallbacks.showAlert(R.string.error_generic_list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes items directly, which matches the adapter's rows because both use
        // the same list.
        SettingsHelpElement element = items.get(position);
        // An entry with text to show is a leaf page; one without text is a branch and opens as a
        // further level.
        if (element.getTextToShow() != null)
            settingsCallback.openHelpElement(element);
        else
            settingsCallback.openHelp(element);
    }
}
