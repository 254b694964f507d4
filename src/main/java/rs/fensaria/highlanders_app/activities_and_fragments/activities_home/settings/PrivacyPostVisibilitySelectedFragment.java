/*
 * Lets the user pick which users or which circles may see their posts, depending on the visibility
 * mode passed in. On resume the fragment asks the server over the socket for the candidate list;
 * responses are parsed with Gson into SelectableItem objects, kept in allItems, and filtered by
 * the search text into visibleItems, the list the adapter shows. Taps and the select-all and clear
 * links keep selectedKeys in step with the items, holding user IDs or circle names. Pressing back
 * saves: with keys present a SET request goes out, and its success writes the values into the
 * locally stored settings inside a Realm transaction and pops back to the privacy screen.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Predicate;

import io.realm.RealmList;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import app.adapters.RecipientsAdapter;
import app.adapters.ShareCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings.PrivacyEntrySettings.SettingsOperation;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings.PrivacyEntrySettings.SettingsPayload;

import rs.fensaria.highlanders_app.base.BackPressListener;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.models.enums.PrivacyEntriesEnum;
import rs.fensaria.highlanders_app.models.enums.PrivacyPostVisibilityEnum;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.Logger;
import rs.fensaria.highlanders_app.utility.image.SearchHelper;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;

import us.highlanders.app.R;

public class PrivacyPostVisibilitySelectedFragment extends BaseFragment
        implements View.OnClickListener, ServerMessageListener, ServerResponseListener,
                                            SearchHelper.SearchTextListener, ShareCallback, BackPressListener {

    public static final String TAG = PrivacyPostVisibilitySelectedFragment.class.getCanonicalName();
    /**
     * One static span instance is reused for both underlined links on every instance of this
     * fragment.
     */
    private static UnderlineSpan underlineSpan = new UnderlineSpan();

    /**
     * Comes from the arguments; its values are replaced by selectedKeys just before a save is
     * sent.
     */
    private SettingsPayload payload;
    /**
     * Chooses which key identifies an item: the user ID in user mode, the circle name in circle
     * mode; any other value yields no key.
     */
    private PrivacyPostVisibilityEnum visibility;
    private TextView titleView;
    private TextView selectAllView;
    private TextView clearSelectionView;
    private EditText searchField;
    private TextView noResultView;
    private RecyclerView selectionsList;
    private LinearLayoutManager layoutManager;
    private RecipientsAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Mode of the last request sent; the error handlers go back only when it is SET.
     */
    private SyncMode requestType;
    private String searchQuery;
    private SearchHelper searchHelper;
    /**
     * Every item parsed from the last non-empty server list, before search filtering.
     */
    private List<SelectableItem> allItems = new ArrayList<>();
    private List<SelectableItem> visibleItems = new ArrayList<>();
    /**
     * Stays 1 in this class, so each non-empty response replaces the lists rather than appending
     * to them.
     */
    private int pageNumber = 1;
    /**
     * Keys of the chosen users or circles in tap order; onSelected checks contains before adding,
     * so a key is stored once.
     */
    private ArrayList<String> selectedKeys = new ArrayList<>();

    /** The settings host, closing this page. */
    private SettingsCallback settingsCallback;

    @Override
    public void onClick(View clickedButton) {
        switch (clickedButton.getId()) {
            case R.id.btn_select_all:
                setAllSelected(true);
                break;
            case R.id.btn_clear_selections:
                setAllSelected(false);
                break;
        }
    }

    /**
     * Rebuilds selectedKeys from scratch over allItems, not just the visible ones. Example in user
     * mode with three loaded users: true marks all three and stores their three IDs, false unmarks
     * them and leaves the key list empty. In a mode other than the two handled, items are marked
     * but no key is stored.
     */
    private void setAllSelected(boolean value) {
        if(selectedKeys == null) selectedKeys = new ArrayList<>();
        else selectedKeys.clear();

        if(allItems != null) {
            for (SelectableItem si : allItems) {
                si.setSelected(value);
                if (value && visibility == PrivacyPostVisibilityEnum.ONLY_SELECTED_USERS)
                    selectedKeys.add(si.getUserId());
                else if (value && visibility == PrivacyPostVisibilityEnum.ONLY_SELECTED_CIRCLES)
                    selectedKeys.add(si.getCircleId());
            }

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {
            // The adapter holds this visibleItems instance. populateList and onSearchTextChanged clear
            // and refill the same list instead of replacing it, so the adapter keeps seeing the
            // current items.
            adapter = new RecipientsAdapter(visibleItems, this, visibility);
            adapter.setSelectionEnabled(true);
            layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        }

        // Registers for back presses so that leaving the page goes through onBackPressed and its
        // save.
        if(getActivity() instanceof SettingsActivity)
            ((SettingsActivity) getActivity()).setBackPressListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        searchHelper = new SearchHelper(this);
    }

    /**
     * Stores the payload and mode under the two keys that readArguments reads back; both travel as
     * Serializable.
     */
    public static PrivacyPostVisibilitySelectedFragment newInstance(SettingsPayload payload, PrivacyPostVisibilityEnum ppv) {
        Bundle args = new Bundle();
        args.putSerializable("extra_param_1", payload);
        args.putSerializable("extra_param_2", ppv);

        PrivacyPostVisibilitySelectedFragment fragment = new PrivacyPostVisibilitySelectedFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Arguments are read here, before onActivityCreated builds the adapter with the visibility
        // mode.
        readArguments(getArguments());

        View root = inflater.inflate(R.layout.fragment_settings_post_visib_selected, container, false);
        bindViews(root);

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // settingsCallback stays null when the host does not implement SettingsCallback.
        if (context instanceof SettingsCallback)
            settingsCallback = (SettingsCallback) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onSelected(Object object) {
        if (object instanceof SelectableItem) {
            SelectableItem si = (SelectableItem) object;
            si.setSelected(!si.isSelected());
            adapter.notifyDataSetChanged();

            String key = null;
            if(visibility == PrivacyPostVisibilityEnum.ONLY_SELECTED_USERS)
                key = si.getUserId();
            else if(visibility == PrivacyPostVisibilityEnum.ONLY_SELECTED_CIRCLES)
                key = si.getCircleId();

            if(AppUtils.isStringValid(key)) {
                if(si.isSelected() && !selectedKeys.contains(key))
                    selectedKeys.add(key);
                else if(!si.isSelected())
                    selectedKeys.remove(key);
            }
        }
    }

    @Override
    public void onSelectedWithView(Object object, View view) {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(getActivity() != null && !(getActivity() instanceof BaseActivity)) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(AppUtils.isContextValid(getActivity()) && getActivity() instanceof BaseActivity) {
            BaseActivity ba = (BaseActivity) getActivity();
        }
    }

    @Override
    public void onServerResponse(int event, JSONArray data) {
        super.onServerResponse(event, data);

        // The refresh indicator is stopped for every response, whatever the event.
        AppUtils.setRefreshing(swipeRefresh, false);
        switch (event) {
            // Events 1810, 1811 and 4000 all carry the candidate list and go to populateList.
            case 1810:
            case 1811:
                populateList(data, false);
                break;
            case 1809:
                // Event 1809 runs a Realm transaction. Settings are changed only when the
                // payload's entry is post visibility and a user with settings is loaded: the raw
                // visibility is copied and the stored values list is emptied and refilled from the
                // payload.
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        if(payload != null &&
                                PrivacyEntriesEnum.toEnum(payload.getEntry()) == PrivacyEntriesEnum.POST_VISIBILITY &&
                                currentUser != null && currentUser.getSettings() != null) {

                            currentUser.getSettings().setRawPostVisibility(payload.getValue());
                            if(currentUser.getSettings().getValues() == null)
                                currentUser.getSettings().setValues(new RealmList<>());
                            else
                                currentUser.getSettings().getValues().clear();
                            currentUser.getSettings().getValues().addAll(payload.getValues());
                        }
                        // get to <- (PrivacySecurityFragment)
                        if(AppUtils.isContextValid(getActivity())) {
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            if (fm != null) {
                                // Flags 0 pops only the entries above the privacy screen, leaving
                                // it on top. This runs whether or not the settings were written.
                                fm.popBackStack(SettingsPrivacySecurityFragment.TAG, 0);
                            }
                        }
                    }
                });
                break;
            case 4000:
                populateList(data, false);
                break;
        }
    }

    @Override
    public void onServerError(int event, int reason) {
        super.onServerError(event, reason);

        AppUtils.setRefreshing(swipeRefresh, false);
        // Event 1605 only shows an error. For 1807 the error is shown and, with no break, the
        // default branch also runs. Every other event reaches only the default branch, which goes
        // back when a save was pending.
        switch (event) {
            case 1605:
                pageCallbacks.showGenericError();
                break;
            case 1807:
                pageCallbacks.showGenericError();
            default:
                // The page goes back only when the failed request was a save.
                if(requestType == SyncMode.SET)
                    settingsCallback.goBackDelayed();
        }
    }

    @Override
    public void onRequestFailed(int event) {
        AppUtils.setRefreshing(swipeRefresh, false);
        pageCallbacks.showGenericError();
        if(requestType == SyncMode.SET) settingsCallback.goBackDelayed();
    }

    @Override
    public void onSearchTextChanged(final String query) {
        // Kept so that populateList can filter each new list again and the field text can be
        // restored when views are rebuilt.
        searchQuery = query;
        // With no loaded items, the visible list is left as it is.
        if(allItems != null && !allItems.isEmpty()) {
            visibleItems.clear();
            visibleItems.addAll(Stream.of(allItems)
                    .filter(new Predicate<SelectableItem>() {
                        @Override
                        public boolean test(SelectableItem item) {
                            // Case-insensitive substring match on the name, so "ann" matches
                            // "Joanna".
                            return item.getName().toLowerCase().contains(query.toLowerCase());
                        }
                    }).collect(Collectors.toList()));
            adapter.notifyDataSetChanged();
        }
    }

    protected void readArguments(Bundle bundle) {
        if(bundle != null) {
            if(bundle.containsKey("extra_param_1"))
                payload = (SettingsPayload) bundle.getSerializable("extra_param_1");

            if(bundle.containsKey("extra_param_2"))
                visibility = (PrivacyPostVisibilityEnum) bundle.getSerializable("extra_param_2");
        }
    }

    /**
     * Finds the views and hooks the two selection links, search box and pull-to-refresh to this
     * fragment.
     */
    protected void bindViews(View root) {
        titleView = root.findViewById(R.id.title);
        selectAllView = root.findViewById(R.id.btn_select_all);
        selectAllView.setOnClickListener(this);
        clearSelectionView = root.findViewById(R.id.btn_clear_selections);
        clearSelectionView.setOnClickListener(this);

        View searchBox = root.findViewById(R.id.search_box);
        searchField = searchBox.findViewById(R.id.search_field);
        // Guards against the helper not having been made in onCreate before views are bound.
        if(searchHelper == null) searchHelper = new SearchHelper(this);
        searchHelper.configureViews(searchBox, searchField);
        searchField.setText(searchQuery);

        noResultView = root.findViewById(R.id.no_result);
        selectionsList = root.findViewById(R.id.selections_list);

        // Pull-to-refresh sends a fresh GET but leaves requestType as it was.
        swipeRefresh = AppUtils.setupSwipeRefresh(root, new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                AppUtils.setRefreshing(swipeRefresh, true);
                sendRequest(SyncMode.GET);
            }
        });
    }

    /**
     * Attaches the layout manager and adapter made in onActivityCreated, which runs before
     * onResume calls this. The title reads circles only in circle mode; any other mode gets the
     * users title.
     */
    protected void refreshViews() {
        titleView.setText(visibility == PrivacyPostVisibilityEnum.ONLY_SELECTED_CIRCLES ?
                        R.string.settings_privacy_pv_sel_circles :
                        R.string.settings_privacy_pv_sel_users);
        AppUtils.applySpansToTextView(selectAllView, R.string.action_select_all, underlineSpan);
        AppUtils.applySpansToTextView(clearSelectionView, R.string.action_clear_selection, underlineSpan);

        selectionsList.setLayoutManager(layoutManager);
        selectionsList.setAdapter(adapter);
        searchField.setText(searchQuery);
        searchField.setHint(R.string.search_by_name);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(getContext(), "SettingsPrivacySelectedUsersCircles");
        // Marking the request as GET keeps load failures from reaching the save-only
        // go-back path in the error handlers.
        sendRequest(requestType = SyncMode.GET);
        // Runs on every resume, so the list is reloaded each time the page comes back into view.
        refreshViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        subscribeToServer();
    }

    /**
     * Reuses an existing receiver and points it at this fragment, so responses and errors reach
     * the handlers above.
     */
    protected void subscribeToServer() {
        if(serverMessageReceiver == null)
            serverMessageReceiver = new ServerMessageReceiver();
        serverMessageReceiver.setListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the keyboard so it does not stay open after the page is paused.
        AppUtils.hideKeyboard(searchField);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The back-press listener is removed when the fragment detaches, so the activity stops
        // sending back presses here.
        if(getActivity() instanceof SettingsActivity)
            ((SettingsActivity) getActivity()).setBackPressListener(null);
    }

    /**
     * With keys chosen, back does not leave at once: the keys are copied into the payload and a
     * SET is sent. The page then leaves through the success handler's back-stack pop, or through
     * goBackDelayed when the save fails.
     */
    @Override
    public void onBackPressed() {
        // get data out of fragment for payload
        if(payload != null) {
            if(selectedKeys != null && !selectedKeys.isEmpty()) {
                payload.setValues(selectedKeys);
                sendRequest(requestType = SyncMode.SET);
            } else if(AppUtils.isContextValid(getActivity())) {
                // With nothing chosen, the listener is cleared first so the following back press
                // leaves the page instead of coming back into this method.
                if(getActivity() instanceof SettingsActivity)
                    ((SettingsActivity) getActivity()).setBackPressListener(null);
                getActivity().onBackPressed();
            }
        } else {
            // Without a payload there is nothing to save, so an unknown-error alert is shown and
            // the page goes back after a delay.
            pageCallbacks.showAlert(R.string.error_unknown);
            settingsCallback.goBackDelayed();
        }
    }

    /**
     * Every caller passes false for initialLoad, so the adapter is always notified.
     */
    private void populateList(JSONArray data, boolean initialLoad) {
        // An empty or null first page hides the list and shows a message, chosen by whether a
        // search is active. It returns before the lists are cleared, so the previous items remain
        // in memory.
        if(pageNumber == 1 && (data == null || data.length() == 0)) {
            selectionsList.setVisibility(View.GONE);
            noResultView.setText(AppUtils.isStringValid(searchQuery) ? R.string.no_search_result : R.string.no_people_in_ic);
            noResultView.setVisibility(View.VISIBLE);
            return;
        }

        selectionsList.setVisibility(View.VISIBLE);
        noResultView.setVisibility(View.GONE);

        // A first page replaces both lists, clearing them in place because the adapter holds the
        // visibleItems instance.
        if(pageNumber == 1) {
            if (allItems == null) allItems = new ArrayList<>();
            else allItems.clear();

            if (visibleItems == null) visibleItems = new ArrayList<>();
            else visibleItems.clear();
        }

        try {
            for(int i=0; i < data.length(); i++) {
                JSONObject current = data.getJSONObject(i);
                // parse builds a fresh instance from the JSON text with Gson; the empty object it
                // is called on is discarded.
                SelectableItem si = new SelectableItem().parse(current);
                if(si != null) {
                    // Restores earlier choices across reloads. Example in circle mode with keys
                    // ["Family"]: the circle named "Family" comes back selected and every other
                    // circle unselected. With no keys, the selected flag keeps whatever Gson read,
                    // which is false when the JSON has no such key.
                    if(selectedKeys != null && !selectedKeys.isEmpty()) {
                        String key = null;
                        if(visibility == PrivacyPostVisibilityEnum.ONLY_SELECTED_USERS)
                            key = si.getUserId();
                        else if(visibility == PrivacyPostVisibilityEnum.ONLY_SELECTED_CIRCLES)
                            key = si.getCircleId();
                        si.setSelected(AppUtils.isStringValid(key) && selectedKeys.contains(key));
                    }
                    allItems.add(si);
                }
            }

            // Every parsed item is shown, or those the search text in effect matches.
            if (AppUtils.isStringValid(searchQuery)) onSearchTextChanged(searchQuery);
            else visibleItems.addAll(allItems);
            // In the search branch the adapter has already been notified once by
            // onSearchTextChanged.
            if(!initialLoad) adapter.notifyDataSetChanged();
        } catch (JSONException je) {
            Logger.error(TAG, je.getMessage(), je);
        }
    }

    /**
     * A GET asks for the candidate list for the current visibility mode; a SET sends the payload
     * as a settings change for its entry. The reply comes back through this fragment's listener
     * methods, and nothing is sent unless the host is a BaseActivity.
     */
    private void sendRequest(SyncMode mode) {
        Object[] data = null;

        try {
            if (mode == SyncMode.GET) {
                // Reads currentUser's ID, so a user must be loaded before any request.
                data = MessageBuilder.buildSelectionListRequest(currentUser.getUserId(), visibility);
            } else if (mode == SyncMode.SET) {
                if(payload != null) {
                    data = MessageBuilder.buildSettingsSetRequest(currentUser.getUserId(), payload.getEntry(), payload, SettingsOperation.SET);
                }
            }
        } catch(JSONException je) { je.printStackTrace();  }

        if(getActivity() instanceof BaseActivity)
            SocketManager.getInstance((HLApp) getActivity().getApplication()).sendMessage(this,
                    (BaseActivity) getActivity(), data);
    }

    /**
     * GET loads the list of candidates; SET saves the chosen keys.
     */
    private enum SyncMode {
        GET, SET
    }

    /**
     * A user or a circle to pick. A circle is known by its name, which is its key.
     */
    public static class SelectableItem {
        // field names are the JSON keys read by Gson
        String userID;
        String avatarURL;
        /** The user's complete name or the circle's name. */
        String name;
        /**
         * Filled from the JSON key of the same name when present, otherwise false; also changed
         * locally by taps and by select-all or clear.
         */
        boolean selected;

        SelectableItem() {}

        /**
         * Uses the JSONObject's string form as Gson input, so fields map by exact key name and
         * unknown keys are ignored.
         */
        SelectableItem parse(JSONObject data) {
            return new Gson().fromJson(data.toString(), SelectableItem.class);
        }

        public String getName() { return name; }

        public String getAvatarURL() { return avatarURL; }

        public String getUserId() { return userID; }

        public String getCircleId() { return name; }

        public boolean isSelected() { return selected; }

        public void setSelected(boolean selected) { this.selected = selected; }

        /**
         * Hashes by user ID when valid, otherwise by name, otherwise by identity. Example: a user
         * with ID "u1" hashes as "u1".hashCode(), and a circle with no ID hashes by its name.
         */
        @Override
        public int hashCode() {
            if(AppUtils.isStringValid(userID)) return userID.hashCode();
            if(AppUtils.isStringValid(name)) return name.hashCode();
            return super.hashCode();
        }
    }
}
