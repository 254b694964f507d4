/*
 * Shows one settings section, privacy or security, as a list of text options and passes each
 * tapped row to the hosting settings screen. The section arrives in the fragment arguments and is
 * read in onCreateView. onActivityCreated uses it to pick the string array for the adapter, and
 * onResume uses it to pick the toolbar title before attaching that adapter to the list. Row taps
 * are turned into enum actions and forwarded through SettingsCallback, which the host activity
 * supplies in onAttach. A click on the view with id button_logout opens a confirmation dialog, and
 * on every start the fragment registers itself as listener of a server message receiver.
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

import app.adapters.TextOptionsAdapter;

import org.json.JSONArray;

import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.models.enums.PrivacyEntriesEnum;
import rs.fensaria.highlanders_app.models.enums.SecurityEntriesEnum;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;

import com.afollestad.materialdialogs.MaterialDialog;

import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.DialogUtils;

import us.highlanders.app.R;

/**
 * Simple screen allowing to configure different settings
 */
public class SettingsPrivacySecurityFragment extends BaseFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener, ServerResponseListener {

    /*
     *  ********************************************************************************************
     *  ENUM SECTION
     *  ********************************************************************************************
     */
    /**
     * TYPE of section for the current Settings screen
     */
    public enum SettingsSection {
        /**
         * In the adapter and title choices any value other than SECURITY, null included, falls
         * back to privacy; row taps act only on an exact PRIVACY or SECURITY.
         */
        PRIVACY,
        SECURITY
    }

    /*
     *  ********************************************************************************************
     *  CONSTANTS SECTION
     *  ********************************************************************************************
     */
    public static final String TAG =
            SettingsPrivacySecurityFragment.class.getCanonicalName();

    /*
     *  ********************************************************************************************
     *  INSTANCE VAR SECTION
     *  ********************************************************************************************
     */
    /** Section shown by this screen */
    private SettingsSection section;

    /** ListView where the entries are displayed */
    private ListView listView;

    /** Adapter for all available options */
    private ArrayAdapter<CharSequence> adapter;

    /** Settings host opening the pages of the options */
    private SettingsCallback settingsCallback;

    /*
     *  ********************************************************************************************
     *  CONSTRUCTOR SECTION
     *  ********************************************************************************************
     */
    /**
     * Returns instance of this fragment
     *
     * @return  The fragment to display
     */
    public static SettingsPrivacySecurityFragment newInstance(final SettingsSection section) {
        final SettingsPrivacySecurityFragment fragment = new SettingsPrivacySecurityFragment();
        final Bundle bundle = new Bundle();
        // Stored under the same key that restoreState reads; fragment arguments are kept by the
        // framework across recreation, so the section survives it.
        bundle.putSerializable("extra_param_1", section);
        fragment.setArguments(bundle);
        return fragment;
    }

    /*
     *  ********************************************************************************************
     *  INTERFACE METHODS SECTION
     *  ********************************************************************************************
     */
    /*
     *  OnClickListener Interface
     */
    @Override
    public void onClick(final View view) {

        // Only button_logout is handled; clicks from any other view fall through to default and do
        // nothing.
        switch(view.getId()) {

            case R.id.button_logout:
                showLogoutDialog();
                break;

            default:
                break;
        }
    }

    /**
     * Shows logout dialog for the user to confirm operation
     */
    private void showLogoutDialog() {

        // only if fragment is attached to a context
        if(AppUtils.isContextValid(getActivity())) {

            final MaterialDialog dialog =
                    DialogUtils.createDialog(getActivity(), R.layout.custom_dialog_logout);
            // createDialog may return null, so the dialog is shown only when one was built.
            if(dialog != null) {

                final View root = dialog.getCustomView();
                // With a null custom view the dialog is still shown, but its buttons are left
                // unwired.
                if(root != null) {
                    // Confirm
                    DialogUtils.setDialogButton((TextView)root.findViewById(R.id.button_positive), R.string.action_logout,
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                    // Cancel
                    root.findViewById(R.id.button_negative).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                }

                // show dialog
                dialog.show();
            }
        }
    }

    /**
     * @see ServerResponseListener
     */
    @Override
    public void onRequestFailed(int code) {}

    /**
     * The response and error callbacks only defer to BaseFragment; no request is sent from this
     * class, so nothing here inspects codes.
     */
    @Override
    public void onServerResponse(int code, JSONArray result) {
        super.onServerResponse(code, result);
    }

    @Override
    public void onServerError(int action, int errorCode) {
        super.onServerError(action, errorCode);
    }

    /*
     *  ********************************************************************************************
     *  LIFECYCLE METHODS SECTION
     *  ********************************************************************************************
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // settingsCallback stays null unless the host implements SettingsCallback, yet setupList
        // and onItemClick call it directly, so the host must implement the interface.
        if (context instanceof SettingsCallback)
            settingsCallback = (SettingsCallback) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built only with a valid activity; if this is skipped, setupList later
        // attaches a null adapter and the list shows nothing.
        if(AppUtils.isContextValid(getActivity())) {

            // build array adapter
            final String[] options = getResources().getStringArray(R.array.settings_privacy);
            // The section was read in onCreateView, which runs before this step.
            adapter = new TextOptionsAdapter(getActivity(), R.layout.item_settings_entry,
                    section == SettingsSection.SECURITY ?
                            getResources().getStringArray(R.array.settings_security) :
                            options, section);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // get passed parameters
        restoreState(getArguments());

        // build screen
        listView = new ListView(container.getContext());
        // Wires click handling once per view creation; the adapter is attached later, in onResume,
        // after onActivityCreated has built it.
        setupListView(listView);

        return listView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // analytics
        AnalyticsTracker.trackScreen(getContext(), "SettingsPrivacySecurityList");

        // populate data
        setupList();
    }

    @Override
    public void onStart() {
        super.onStart();

        // put message receiver
        registerMessageReceiver();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Registers this instance to receive the server's responses
     */
    protected void registerMessageReceiver() {

        // register current instance to callback manager
        if(serverMessageReceiver == null)
            serverMessageReceiver = new ServerMessageReceiver();
        // One receiver is created lazily and reused across restarts; setListener runs on every
        // onStart so it always points at this instance.
        serverMessageReceiver.setListener(this);
    }

    /**
     * Performs all initialization operations linked to UI
     */
    protected void setupList() {

        // set screen title
        settingsCallback.setToolbarTitle(section == SettingsSection.SECURITY ?
                R.string.settings_main_security : R.string.settings_main_privacy);
        // Runs on every resume, so the title is set again each time the screen returns and the
        // adapter from onActivityCreated is attached again.
        listView.setAdapter(adapter);
    }

    /**
     * Retrieves passed initialization parameters
     * @param savedInstanceState    Object containing the saved instance state
     */
    protected void restoreState(Bundle savedInstanceState) {

        // onCreateView passes only the arguments bundle here; a missing key leaves section
        // unchanged, which is null on first creation.
        if(savedInstanceState != null && savedInstanceState.containsKey("extra_param_1"))
            section = (SettingsSection)savedInstanceState.getSerializable("extra_param_1");
    }

    /**
     * Allows setup or configuration for initial application of the {@link ListView} being used
     *
     * @param list  The {@link View} to consider for setup operations
     */
    protected void setupListView(View list) {

        // The type check is on the parameter but the setup goes to the listView field; from
        // onCreateView both are the same object. A null divider removes the lines between rows.
        if(list instanceof ListView) {
            listView.setOnItemClickListener(this);
            listView.setDivider(null);
        }
    }

    /*
     *  OnItemListener Interface
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // A null section matches neither branch, so the tap is ignored.
        final SettingsSection section = this.section;
        if(section == SettingsSection.PRIVACY) {

            // Row 0 of the privacy list is not an enum entry; it opens a web page through
            // AppUtils.openUri.
            if(position == 0) {
                AppUtils.openUri(getContext(), "http://www.company.example/privacy/");
            } else {
                // decide what to do
                final PrivacyEntriesEnum action = PrivacyEntriesEnum.toEnum(position - 1);
                // Rows after the first are shifted by one into enum values: tapping position 3
                // asks toEnum for 2. A null result is ignored.
                if(action != null) {

                    switch(action) {

                        // blocked users
                        case BLOCKED:
                            settingsCallback.showBlockedUsers();
                            break;

                        // edit options
                        default:
                            // The label is read with the unshifted position because the adapter
                            // still holds row 0; position 3 passes the value of the enum for 2
                            // together with the text of row 3.
                            settingsCallback.showPrivacyOption(this, action.getValue(), (String)parent.getAdapter().getItem(position));
                            break;
                    }
                }
            }
        } else if(section == SettingsSection.SECURITY) {

            // decide what to do
            final SecurityEntriesEnum action = SecurityEntriesEnum.toEnum(position);
            // Security rows map with no offset, so position 0 asks toEnum for 0; entries other
            // than the two handled below do nothing.
            if(action != null) {

                switch (action) {

                    // legacy contact
                    case LEGACY_CONTACT_TRIGGER:
                        settingsCallback.showLegacyContactTrigger();
                        break;

                    // delete account
                    case DELETE_ACCOUNT:
                        settingsCallback.showDeleteAccount();
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
