/*
 * Shows the settings menu as a list and offers a logout button. The list holds fixed entries from
 * a string resource, with the current user's non-profit identities inserted before the last one.
 * onActivityCreated loads those entries and wraps the shared entries list in an adapter, and
 * onResume rebuilds the list on every return. Item taps go to the SettingsCallback host taken from
 * the context in onAttach: the last position opens help, identity rows open identity settings, and
 * the first five positions map to fixed pages. On start, the fragment registers itself as the
 * listener of a ServerMessageReceiver.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.adapters.SettingsItemsAdapter;

import io.realm.RealmObject;

import org.json.JSONArray;
import org.json.JSONException;

import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.models.HLIdentity;
import rs.fensaria.highlanders_app.models.SettingsHelpElement;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.DialogUtils;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerRequests;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import us.highlanders.app.R;
import com.afollestad.materialdialogs.MaterialDialog;

public class SettingsFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, ServerResponseListener {

    public static final String TAG =  SettingsFragment.class.getCanonicalName();

    private ListView listView;
    private ArrayAdapter<Object> adapter;

    private List<Object> entries = new ArrayList<>();

    /** The settings host opening the pages of the entries. */
    private SettingsCallback settingsCallback;
    /* Master entries are fixed and loaded from resources. The identities are inserted
        before the last master entry.
     */
    private static String[] mainEntries;

    /**
     * Index of the final row after identities are inserted, which onItemClick treats as help; it
     * is static, so it is shared by every instance.
     */
    private static int lastEntryIndex;

    /**
     * Method that will display the logout dialog.
     */
    private void showLogoutDialog(){
        // Returns before building the dialog when the activity is not usable.
        if (!AppUtils.isContextValid(getActivity())) return;

        final MaterialDialog dialog = DialogUtils.createDialog(getActivity(), R.layout.custom_dialog_logout);
        if(dialog != null){
            View dialogView = dialog.getCustomView();
            if(dialogView != null){

                // configure yes
                TextView positive = (TextView) dialogView.findViewById(R.id.button_positive);
                // Sends the logout request for the current user's id; a JSONException is only
                // printed, so AppUtils.logout still runs and receives the dialog.
                DialogUtils.setDialogButton(positive, R.string.action_logout, view -> {
                    try {
                        ServerRequests.logout(getActivity(), currentUser.getId());
                    }catch (JSONException exc){
                        exc.printStackTrace();
                    }

                    AppUtils.logout(getActivity(), dialog);

                });

                // configure no
                dialogView.findViewById(R.id.button_negative)
                        .setOnClickListener(view -> dialog.dismiss());
            }

            // Shown whenever the dialog exists, even if its custom view was null and no buttons
            // were wired.
            dialog.show();
        }
    }

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();

        // set arguments here if any
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tracked on every resume, not once per creation.
        AnalyticsTracker.trackScreen(getContext(), "SettingsMain");

        // Rebuilds on each resume so that changes to the user's identities show up.
        refreshEntries();
    }

    @Override
    public void onStart() {
        super.onStart();

        // register broadcast receiver for messages from the server
        registerMessageReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // init layout using the saved state
        if(savedInstanceState == null){
            // With no saved state, the arguments stand in for it; initLayout currently ignores its
            // argument.
            savedInstanceState = getArguments();
        }
        initLayout(savedInstanceState);

        final View view = inflater.inflate(R.layout.home_fragment_settings, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(!AppUtils.isContextValid(getActivity())) return;

        // Must run before refreshEntries in onResume, which reads mainEntries; it is stored in a
        // static field shared by all instances.
        mainEntries = getResources().getStringArray(R.array.settings_main_entries);
        // The adapter holds the same entries list instance, so refreshEntries changes what it
        // shows by editing that list.
        adapter = new SettingsItemsAdapter(getActivity(), R.layout.item_settings_entry, entries, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Method used to register the current instance in the message receiver.
     */
    protected void registerMessageReceiver() {
        // Keeps an existing receiver and only points its listener at this instance.
        if(serverMessageReceiver == null){
            serverMessageReceiver = new ServerMessageReceiver();
        }
        serverMessageReceiver.setListener(this);
    }

    protected void refreshEntries() {
        // Relies on settingsCallback having been set in onAttach.
        settingsCallback.setToolbarTitle(R.string.title_activity_settings);

        // Setting the adapter again makes the list redraw from the rebuilt entries.
        listView.setAdapter(adapter);

        if(entries != null){
            // Clearing first keeps repeated resumes from duplicating rows.
            entries.clear();
        }
        entries.addAll(Arrays.asList(mainEntries));

        // add related identities
        List<HLIdentity> readableIds = currentUser.getNonProfitIdentities();
        if (readableIds != null && !readableIds.isEmpty()){
            // Inserting at size minus one places identities before the last main entry. For
            // example, with six main entries and two identities, the identities sit at 5 and 6 and
            // the last entry moves to 7.
            entries.addAll(entries.size() - 1, readableIds);
        }

        // Computed after insertion, so the help position shifts with the number of identities.
        lastEntryIndex = entries.size() - 1;
    }

    @Override
    public void onRequestFailed(int requestCode) {}

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.button_logout) {
            showLogoutDialog();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(!AppUtils.isContextValid(getContext())) return;

        // Checked first because the help position varies; in the example above, position 7 opens
        // help.
        if (position == lastEntryIndex){ // help
            settingsCallback.openHelp(new SettingsHelpElement());

        }else if (parent.getItemAtPosition(position) instanceof HLIdentity){ // any identity
            HLIdentity identity = (HLIdentity) parent.getItemAtPosition(position);
            // When isManaged reports the identity as managed, copyFromRealm converts it before it is
            // handed to the navigator; otherwise the list item itself is passed.
            settingsCallback.openIdentitySettings(RealmObject.isManaged(identity) ? realm.copyFromRealm(identity) : identity);

        }else{
            // Positions 0 to 4 are the first five main entries, which come before any identities.
            // Any other non-help position does nothing.
            switch (position){
                case 0:
                    settingsCallback.openPersonalDetails();
                    break;
                case 1:
                    settingsCallback.openIdentityAssignment();
                    break;
                case 2:
                    settingsCallback.openSecuritySettings();
                    break;
                case 3:
                    settingsCallback.openNotificationSettings();
                    break;
                case 4:
                    settingsCallback.openSupport();
                    break;
            }
        }
    }

    /**
     * Method used to bind this fragment's views.
     */
    protected void bindViews(View view){

        // ui elements
        listView = (ListView) view.findViewById(R.id.base_list);
        listView.setOnItemClickListener(this);

        view.findViewById(R.id.button_logout)
                .setOnClickListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If the host does not implement SettingsCallback, the field stays unset.
        if (context instanceof SettingsCallback)
            settingsCallback = (SettingsCallback) context;
    }

    /**
     * Method used to init the layout.
     */
    protected void initLayout(Bundle args){}

    @Override
    public void onServerResponse(int requestCode, JSONArray response){
        // Delegates to BaseFragment with no handling of its own.
        super.onServerResponse(requestCode, response);
    }

    @Override
    public void onServerError(int requestCode, int errorCode) {
        super.onServerError(requestCode, errorCode);
    }
}
