/*
 * Shows one help element's title and text, asks the user whether it helped with mutually exclusive
 * Yes/No toggles, and sends the answer to the server over the socket. onCreateView restores the
 * arguments and binds the views. In SERVER mode onResume fetches the element's data, and a reply
 * with request id 1820 replaces the element and refreshes the views. A back press submits the
 * answer as a SET request. A reply with id 1821, or any error or failure while a SET is pending,
 * calls goBackDelayed. The shared pendingAction field records the last request sent, and the error
 * handlers use it to decide whether to close the page.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.base.BackPressListener;
import rs.fensaria.highlanders_app.models.SettingsHelpElement;
import rs.fensaria.highlanders_app.models.enums.ActionTypeEnum;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;
import us.highlanders.app.R;

public class HelpYesNoFragment extends BaseFragment implements View.OnClickListener, ServerMessageListener,
        BackPressListener, ServerResponseListener{

    /**
     * Kind of request most recently sent. The failure handlers close the page only when it is SET.
     */
    private enum RequestAction{
        ELEMENTS,
        GET,
        SET
    }

    /**
     * SERVER makes onResume request the element's data from the server. Any other value, null
     * included, only shows the element passed in.
     */
    public enum SettingsType{
        STATIC, SERVER
    }

    public static final String TAG = HelpYesNoFragment.class.getCanonicalName();
    /**
     * Stays SERVER only when the arguments lack the mode key. newInstance always writes that key,
     * so passing a null type there leaves this null, and no fetch is made.
     */
    private SettingsType settingsType = SettingsType.SERVER;
    /**
     * Comes from the passed element, then is overwritten by the "_id" of an elements reply. It is
     * the id sent with the answer.
     */
    private String helpElementId;
    /** The e-mail address the feedback is sent with. */
    private String emailAddress = "";
    /**
     * Null until a toggle is selected, and set back to null when the selected toggle is tapped
     * again.
     */
    private ActionTypeEnum actionType = null;
    private RequestAction pendingAction;
    private SettingsHelpElement helpElement;
    private View hideableLayout, positiveFeedbackLayout, negativeFeedbackLayout, yesCheckbox, noCheckbox;
    private TextView yesLabel, noLabel, customTextView, titleView;
    private EditText messageEditText;
    private View rootView;
    private SettingsCallback settingsCallback;

    /**
     * The three values are stored under fixed keys that restoreArguments reads back; the element,
     * the e-mail address and the mode may each be null.
     */
    public static HelpYesNoFragment newInstance(SettingsHelpElement element, String email, SettingsType type){
        HelpYesNoFragment fragment = new HelpYesNoFragment();

        Bundle args = new Bundle();
        args.putSerializable("extra_param_1", element);
        args.putString("extra_param_2", email);
        args.putSerializable("extra_param_3", type);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * A No answer needs a message that passes AppUtils.isStringValid, otherwise an alert is shown
     * and nothing is sent. A Yes answer, or no answer at all, is sent with whatever the text field
     * holds.
     */
    private void submitAnswer(){

        String messageText = messageEditText.getText().toString();

        if(noCheckbox.isSelected() && !AppUtils.isStringValid(messageText)){
            pageCallbacks.showAlert(R.string.error_fields_required_feedback_negative);
        }else{
            // Set before sending, so that a failure or error reply for this request calls
            // goBackDelayed.
            pendingAction = RequestAction.SET;
            sendRequest(pendingAction, actionType, emailAddress, messageText);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(getActivity(), "FAQFinalStep");
        // The element is fetched again on every resume. populateViews runs at once with the
        // element already held, and runs again when the 1820 reply arrives.
        if(settingsType == SettingsType.SERVER){
            pendingAction = RequestAction.ELEMENTS;
            sendRequest(pendingAction, null, null, null);
        }
        populateViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs in onStart, so the listener is in place before onResume sends any request.
        registerServerReceiver();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back-press hook is registered only when the host is a SettingsActivity.
        if (getActivity() instanceof SettingsActivity) {
            ((SettingsActivity) getActivity()).setBackPressListener(this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onRequestFailed(int reqID) {
        // Failures of an ELEMENTS request leave the page open. Only a failed SET closes it.
        if(pendingAction == RequestAction.SET) settingsCallback.goBackDelayed();
    }

    protected void registerServerReceiver() {
        // The receiver is created once and reused across restarts. Only its listener is set again
        // each time.
        if (serverMessageReceiver == null) serverMessageReceiver = new ServerMessageReceiver();
        serverMessageReceiver.setListener(this);
    }

    /**
     * Needs bindViews to have run, and settingsCallback to have been set in onAttach.
     */
    protected void populateViews() {
        settingsCallback.setToolbarTitle(R.string.settings_main_help);
        yesLabel.setText(R.string.yes);
        noLabel.setText(R.string.no);

        if(helpElement != null){
            titleView.setText(helpElement.getTitle());
            customTextView.setText(helpElement.getTextToShow());
            // Lets the user tap links embedded in the help text.
            customTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }

    }

    protected void restoreArguments(Bundle savedBundle) {
        if(savedBundle != null){
            if(savedBundle.containsKey("extra_param_1")){
                helpElement = (SettingsHelpElement)savedBundle.getSerializable("extra_param_1");
                if(helpElement != null) helpElementId = helpElement.getId();
            }
            // A null e-mail in the arguments keeps the empty-string default.
            if(savedBundle.getString("extra_param_2") != null){
                emailAddress = savedBundle.getString("extra_param_2");
            }
            if(savedBundle.containsKey("extra_param_3")){
                settingsType = (SettingsType) savedBundle.getSerializable("extra_param_3");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Pressing back here does nothing except submit the answer. The page then closes through
        // goBackDelayed on the reply or on failure, or stays open behind the validation alert.
        submitAnswer();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id){

            case R.id.checkbox_yes:
                // Tapping toggles this box and always clears the other one, so at most one is
                // selected, and both may be cleared.
                yesCheckbox.setSelected(!yesCheckbox.isSelected());
                noCheckbox.setSelected(false);

                if(yesCheckbox.isSelected()){
                    positiveFeedbackLayout.setVisibility(View.VISIBLE);
                    negativeFeedbackLayout.setVisibility(View.GONE);
                    hideableLayout.setVisibility(View.VISIBLE);
                    // Passes true here, while the No branch passes false, with YES as the second
                    // argument in both cases.
                    actionType = ActionTypeEnum.convertBooleanToEnum(yesCheckbox.isSelected(), ActionTypeEnum.YES);
                    // Moves focus to the revealed feedback area and scrolls the page to the bottom
                    // so that area is visible.
                    positiveFeedbackLayout.requestFocus(View.FOCUS_DOWN);
                    if(rootView instanceof ScrollView){
                        ((ScrollView)rootView).fullScroll(View.FOCUS_DOWN);
                    }
                } else {
                    // Deselecting hides the whole feedback section and forgets the answer.
                    hideableLayout.setVisibility(View.GONE);
                    actionType = null;
                }
                break;

            case R.id.checkbox_no:
                noCheckbox.setSelected(!noCheckbox.isSelected());
                yesCheckbox.setSelected(false);

                if(noCheckbox.isSelected()){
                    positiveFeedbackLayout.setVisibility(View.GONE);
                    negativeFeedbackLayout.setVisibility(View.VISIBLE);
                    hideableLayout.setVisibility(View.VISIBLE);
                    actionType = ActionTypeEnum.convertBooleanToEnum(!noCheckbox.isSelected(), ActionTypeEnum.YES);
                    negativeFeedbackLayout.requestFocus(View.FOCUS_DOWN);
                    if(rootView instanceof ScrollView){
                        ((ScrollView)rootView).fullScroll(View.FOCUS_DOWN);
                    }
                } else {
                    hideableLayout.setVisibility(View.GONE);
                    actionType = null;
                }
                break;

            default:
                break;
        }
    }

    /**
     * The Yes and No labels are the child views with id text inside each toggle. Both toggles
     * route their clicks to onClick.
     */
    protected void bindViews(View root) {
        titleView = (TextView) root.findViewById(R.id.title);
        customTextView = (TextView) root.findViewById(R.id.custom_text);
        yesCheckbox = root.findViewById(R.id.checkbox_yes);
        yesLabel = (TextView) yesCheckbox.findViewById(R.id.text);
        noCheckbox = root.findViewById(R.id.checkbox_no);
        noLabel = (TextView) noCheckbox.findViewById(R.id.text);
        hideableLayout = root.findViewById(R.id.hideable_layout);
        negativeFeedbackLayout = root.findViewById(R.id.layout_negative_feedback);
        positiveFeedbackLayout = root.findViewById(R.id.layout_positive_feedback);

        yesCheckbox.setOnClickListener(this);
        noCheckbox.setOnClickListener(this);

        messageEditText = (EditText) root.findViewById(R.id.message_et);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A missing key leaves the field's default (SERVER type, null element, empty e-mail).
        restoreArguments(getArguments());
        // Inflated with attachToRoot set to false, because the fragment's container attaches the
        // returned view.
        rootView = inflater.inflate(R.layout.fragment_settings_help_yes_no, container, false);
        bindViews(rootView);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If the host does not implement SettingsCallback, the field stays null.
        if (context instanceof SettingsCallback)
            settingsCallback = (SettingsCallback) context;
    }

    @Override
    public void onServerResponse(int reqID, JSONArray response) {
        super.onServerResponse(reqID, response);

        // A null or empty reply is treated as a server error with code 0. That hides the loading
        // indicator and, if a SET is pending, closes the page.
        if(response == null || response.length() == 0){
            onServerError(reqID, 0);
            return;
        }

        // An elements reply takes the first object, uses its "_id" as the element id and parses
        // its "items". With an empty first object nothing is changed.
        if(reqID == 1820){
            JSONObject data = response.optJSONObject(0);
            if(data != null && data.length() > 0){
                helpElementId = data.optString("_id");
                parseHelpElement(data.optJSONArray("items"));
                populateViews();
            }
        }

        else if(reqID == 1821){
            // The set reply reuses goBackDelayed, the same call made on failure and
            // cancellation of a SET, so the settings screen reacts identically whatever the
            // outcome.
            settingsCallback.goBackDelayed();
        }
    }

    @Override
    public void onServerError(int reqId, int errorCode) {
        super.onServerError(reqId, errorCode);

        // Mirrors onRequestFailed, and also hides the loading indicator for every request kind.
        if(pendingAction == RequestAction.SET) settingsCallback.goBackDelayed();
        pageCallbacks.hideLoading();
    }

    private void sendRequest(RequestAction action, ActionTypeEnum actionType, String emailAddress,
                             String feedback){

        // Without a help element no request can be built, so loading is hidden, nothing is sent
        // and a submitted answer closes the page.
        if(helpElement != null){
            Object[] requestData = null;
            try {
                // ELEMENTS requests are built from the whole element. SET requests carry the
                // current user's id, the element id, the chosen action, the e-mail and the
                // feedback text.
                if(action == RequestAction.ELEMENTS){
                    requestData = MessageBuilder.buildElementsRequest(helpElement);
                } else {
                    requestData = MessageBuilder.buildSetRequest(currentUser.getUserId(),
                            helpElementId, actionType, emailAddress, feedback);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The message is sent only when the host activity is a BaseActivity.
            if(getActivity() instanceof BaseActivity) {
                SocketManager.getInstance(((HLApp) getActivity().getApplication())).
                        sendMessage(this, (BaseActivity) getActivity(), requestData);
            }
        }else{
            pageCallbacks.hideLoading();
            if(action == RequestAction.SET) settingsCallback.goBackDelayed();
        }
    }

    private void parseHelpElement(JSONArray elementData){
        // The element is replaced only when "items" holds exactly one entry. With two entries the
        // old element stays, but helpElementId has already taken the new "_id".
        if(elementData != null && elementData.length() == 1){
            helpElement = new SettingsHelpElement().deserializeToClass(elementData.optJSONObject(0));
        }
    }
}
