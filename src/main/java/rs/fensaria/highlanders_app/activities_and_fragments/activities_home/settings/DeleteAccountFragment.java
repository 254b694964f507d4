/*
 * Lets the user delete their account over the websocket connection from a settings screen. The
 * delete button stays disabled until a reason is typed and both checkbox views are selected, and
 * updateDeleteButton recomputes this after every text edit and checkbox click. Pressing the button
 * shows a loading indicator and an alert, builds the delete message from the current user id and
 * the reason, and sends it through SocketManager with this fragment as the listener. onStart
 * registers the fragment on the message receiver, and onResume sets the toolbar title through the
 * SettingsCallback captured in onAttach.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;
import us.highlanders.app.R;

public class DeleteAccountFragment
        extends BaseFragment
        implements ServerMessageListener, ServerResponseListener, View.OnClickListener {

    public static final String TAG = DeleteAccountFragment.class.getCanonicalName();

    private EditText reasonInput;
    private View deleteButton;
    /**
     * The two checkbox fields are plain views whose selected state stands in for a checked state;
     * onClick toggles it.
     */
    private View sureCheckbox;
    private View heartsCheckbox;
    /**
     * Assigned only when the host context implements SettingsCallback, but setToolbarTitle uses it
     * without a null check, so the host is expected to implement it.
     */
    private SettingsCallback settingsCallback;

    /**
     * Create new instance of {@link DeleteAccountFragment}
     * @return {@link DeleteAccountFragment} instance
     */
    public static DeleteAccountFragment newInstance(){
        Bundle args = new Bundle();
        DeleteAccountFragment fragment = new DeleteAccountFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Delete account
     */
    private void deleteAccount(String reason){
        pageCallbacks.showLoadingIndicator();
        pageCallbacks.showAlert(R.string.deleting_account);

        // If building the message throws JSONException, the exception is only printed and params
        // is still null when it is passed to sendMessage.
        Object[] params = null;
        try{
            params = MessageBuilder.buildDeleteAccountMessage(currentUser.getUserId(), reason);
        }catch (JSONException je){
            je.printStackTrace();
        }

        // The message is sent only when the fragment is hosted by a BaseActivity, because
        // sendMessage takes that activity as an argument.
        if(getActivity() instanceof BaseActivity){
            SocketManager.getInstance((HLApp) getActivity().getApplication())
                    .sendMessage(DeleteAccountFragment.this, (BaseActivity) getActivity(), params);
        }
    }

    @Override public void onAttach(Context context){
        super.onAttach(context);

        if(context instanceof SettingsCallback) settingsCallback = (SettingsCallback) context;
    }

    @Override public void onPause(){
        super.onPause();
        // Hides the soft keyboard when the fragment pauses so it does not stay open over the next
        // screen.
        AppUtils.hideKeyboard(reasonInput);
    }

    @Override public void onResume(){
        super.onResume();
        AnalyticsTracker.trackScreen(getContext(), "DeleteAccount");
        setToolbarTitle();
    }

    @Override
    public void onStart(){
        super.onStart();
        subscribeToServer();
    }

    @Override public void onCreate(Bundle bundle){
        super.onCreate(bundle);

        if(getActivity() instanceof SettingsActivity){
            ((SettingsActivity) getActivity()).setBackPressListener(null);
        }

        // Switches the window to adjust-resize when AppUtils says so, so the layout resizes
        // instead of panning when the keyboard opens.
        if(AppUtils.shouldAdjustResize(getActivity())){
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Bind views
     * @param view {@link View}
     */
    protected void bindViews(View view){
        deleteButton = view.findViewById(R.id.btn_delete_account);
        deleteButton.setOnClickListener(this);
        // Starts disabled; only updateDeleteButton turns it on once every condition holds.
        deleteButton.setEnabled(false);

        reasonInput = view.findViewById(R.id.reason_message);
        // Re-evaluates the button after each edit, so clearing the reason disables it again.
        reasonInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                updateDeleteButton(s);
            }
        });

        sureCheckbox = view.findViewById(R.id.checkbox_sure);
        ((TextView) sureCheckbox.findViewById(R.id.text)).setText(R.string.delete_account_chck_sure);
        sureCheckbox.setOnClickListener(this);

        heartsCheckbox = view.findViewById(R.id.checkbox_hearts);
        ((TextView) heartsCheckbox.findViewById(R.id.text)).setText(R.string.delete_account_chck_hearts);
        heartsCheckbox.setOnClickListener(this);
    }

    @Override
    public void onRequestFailed(int requestId){
        pageCallbacks.clearContent();
    }

    /**
     * Subscribe for {@link rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener}
     */
    protected void subscribeToServer(){
        // Reuses an existing receiver, but resets its listener to this fragment each time onStart
        // runs.
        if(serverMessageReceiver == null)serverMessageReceiver = new ServerMessageReceiver();

        serverMessageReceiver.setListener(this);
    }

    /**
     * Set toolbar title
     */
    protected void setToolbarTitle(){
        settingsCallback.setToolbarTitle(R.string.settings_main_security);
    }

    @Override public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_delete_account:
                deleteAccount(reasonInput.getText().toString());
                break;

            case R.id.checkbox_hearts:
            case R.id.checkbox_sure:
                // Toggles the selected state, then rechecks the button against the current text,
                // because the text watcher fires only on edits and not on checkbox clicks.
                v.setSelected(!v.isSelected());
                updateDeleteButton(reasonInput.getText());
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_settings_delete_account, container, false);
        bindViews(view);

        return view;
    }

    @Override public void onServerResponse(int eventType, JSONArray dataArray){
        super.onServerResponse(eventType, dataArray);
        // A null or empty payload is handled as error code 0, which clears the page content; the
        // switch below still runs afterwards.
        if(dataArray == null || dataArray.length() == 0){
            onServerError(eventType, 0);
        }

        switch (eventType){
            // account deleted: leave the app session
            case 1819:
                pageCallbacks.clearContent();
                AppUtils.logout(getActivity(), null);
                break;
        }
    }

    @Override public void onServerError(int eventType, int error){
        super.onServerError(eventType, error);

        // Both this method and onRequestFailed clear the page content, which removes what
        // deleteAccount showed.
        pageCallbacks.clearContent();
    }

    private void updateDeleteButton(Editable reasonText) {
        // For example, with reason "x" and only the sure checkbox selected the button stays
        // disabled; once hearts is also selected it becomes enabled, and an empty reason disables
        // it whatever the checkboxes show.
        deleteButton.setEnabled(reasonText != null && reasonText.length() > 0 &&
                sureCheckbox.isSelected() && heartsCheckbox.isSelected());
    }
}
