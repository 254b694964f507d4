/*
 * Final step of sign-up. It shows the email carried over from the previous screen, asks for the
 * password again, and accepts an optional five-character h-code typed one character per box.
 * readIntentExtras supplies the user name, session token, date, interest, email and expected
 * password; submitConfirmation joins these with the form into a signup request (type 1000).
 * Filling the fifth h-code box sends a separate lookup (type 1006), and its reply fills the
 * interest card with an avatar and a name. The boxes share hcodeDigits through HcodeTextWatcher,
 * and getHcode reads it. A successful signup sets confirmed, which is saved so that a recreated
 * activity finishes at once.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_login;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.afollestad.materialdialogs.MaterialDialog;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.DialogUtils;
import rs.fensaria.highlanders_app.utility.FieldValidationWatcher;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerEventListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;

import us.highlanders.app.R;

/**
 * Activity used to provide confirmation for the sign-up flow, and send H-code if available
 */
public class SignupConfirmActivity extends BaseActivity implements View.OnClickListener,
        ServerEventListener, ServerResponseListener {

    /**
     * These three come from the intent extras 1, 2 and 5; the name and token go into the signup
     * request, and email prefills emailView on resume.
     */
    private String userName;
    private String sessionToken;
    private String email;

    private TextView emailView;
    private EditText passwordField;

    /**
     * Password from the earlier step (extra 6); the confirmation must equal it exactly, including
     * case.
     */
    private String expectedPassword;

    /**
     * Both come from intent extras 3 and 4 and are forwarded to buildSignupRequest unchanged.
     */
    private Date signupDate;
    private LoginActivity.InterestItem selectedInterest;

    private TextView welcomeView;
    private View interestView;
    private ImageView avatarView;
    private TextView nameView;
    /**
     * Faded in when the h-code lookup fails and faded out again by any edit of an h-code box.
     */
    private TextView interestErrorView;

    /**
     * One entry per h-code box, filled by HcodeTextWatcher; a box never edited stays empty.
     */
    private String[] hcodeDigits = {"", "", "", "", ""};

    /**
     * Set true on a successful signup reply and saved in onSaveInstanceState. When restored as
     * true, onCreate finishes; onStart and onResume also check it to skip receiver registration
     * and refilling the texts.
     */
    private boolean confirmed = false;

    /**
     * Faded out when an h-code lookup returns, fails, or the request fails.
     */
    private View progressView;

    /**
     * Gets the user input data and sends signup datas to the server
     */
    private void submitConfirmation() throws JSONException {
        // Clears errors left from a previous attempt before checking again.
        emailView.setError(null);
        passwordField.setError(null);

        String confirmEmail = emailView.getText().toString();
        String confirmPassword = passwordField.getText().toString();

        // Each failing check overwrites firstErrorMsg, so the alert shows the last check that
        // failed. For example, a wrong password with an invalid email shows error_invalid_email.
        boolean isInsertFormValid = true;
        int firstErrorMsg = R.string.error_unknown;

        // The password checks form one else-if chain: empty, then format, then an exact match with
        // expectedPassword, so at most one of them sets a message.
        if (!AppUtils.isStringValid(confirmPassword)) {
            isInsertFormValid = false;
            firstErrorMsg = R.string.error_all_fields_required;

        } else if (!AppUtils.isValidPassword(confirmPassword)) {
            isInsertFormValid = false;
            firstErrorMsg = R.string.error_invalid_password;

        } else if (!confirmPassword.equals(expectedPassword)) {
            isInsertFormValid = false;
            firstErrorMsg = R.string.error_incorrect_password;
        }

        // Check if the edit texts are not empty and if they contain a valid email and password
        if (!TextUtils.isEmpty(confirmEmail)) {
            if (!AppUtils.isEmailValid(confirmEmail)) {
                isInsertFormValid = false;
                firstErrorMsg = R.string.error_invalid_email;
            }
        } else {
            isInsertFormValid = false;
            firstErrorMsg = R.string.error_all_fields_required;
        }

        if (!isInsertFormValid) {
            showAlert(firstErrorMsg);

        } else {
            showLoadingIndicator();

            // getHcode gives null unless the boxes add up to five non-space characters, so an
            // incomplete code is passed to the builder as null.
            Object[] message = MessageBuilder.buildSignupRequest(
                    this, userName, sessionToken, confirmEmail, confirmPassword, signupDate,
                    selectedInterest, getHcode());
            // This activity is given for both listener parameters, matching the two listener
            // interfaces it implements.
            SocketManager.getInstance((HLApp) getApplication()).sendMessage(this, this, message);
        }
    }

    /**
     * Sends the current h-code value to the server
     */
    private void sendHcodeVerification() {
        Object[] message = null;

        try {
            // Called from the fifth box's watcher while earlier boxes may still be empty; in that
            // case getHcode supplies null here.
            message = MessageBuilder.buildHcodeRequest(getHcode());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        SocketManager.getInstance((HLApp) getApplication()).sendMessage(this, this, message);
    }

    /**
     * Gets the current value of the h-code fields and combines them if they have valid values
     *
     * @return null if h-code is not valid, the h-code string value otherwise
     */
    private String getHcode() {

        // The whitespace-stripped length must be exactly 5 for a code to be returned. Example:
        // "A","B","C","D","E" gives "ABCDE"; "A","","C","D","E" gives length 4 and returns null.
        if (hcodeDigits != null && hcodeDigits.length > 0) {
            // The boxes are joined in order from hcodeDigits[0] to hcodeDigits[4].
            StringBuilder codeBuilder = new StringBuilder();
            for (String digit : hcodeDigits) {
                codeBuilder.append(digit);
            }

            String hcode = codeBuilder.toString();
            // The count is taken over the joined text, not per box, so "AB","","C","D","E" also
            // passes. The text returned is the joined text, not the stripped one.
            if (hcode.trim().replaceAll("\\s", "").length() == 5) {
                return hcode;
            }
        }

        return null;
    }

    /**
     * Creates the receiver only when the field is null and points it at this activity; onStart
     * calls it only while the signup is not yet confirmed.
     */
    protected void registerReceiver() {
        if (serverMessageReceiver == null) {
            serverMessageReceiver = new ServerMessageReceiver();
        }
        serverMessageReceiver.setListener(this);
    }

    /**
     * The two casts require extras 3 and 4 to hold a Date and a LoginActivity.InterestItem; any
     * other serialized type throws ClassCastException here.
     */
    protected void readIntentExtras() {
        Intent data = getIntent();
        if (data != null) {
            userName = data.getStringExtra("extra_param_1");
            sessionToken = data.getStringExtra("extra_param_2");
            signupDate = (Date) data.getSerializableExtra("extra_param_3");
            selectedInterest = (LoginActivity.InterestItem) data.getSerializableExtra("extra_param_4");
            email = data.getStringExtra("extra_param_5");
            expectedPassword = data.getStringExtra("extra_param_6");
        }
    }

    @Override
    public void onRequestFailed(int requestType) {
        // Besides the shared indicator, fades out the h-code progress view so it does not stay
        // visible after a failed send.
        hideLoading();
        setViewVisibleAnimated(progressView, false);
    }

    @Override
    public void onServerError(int requestType, int status) {
        /* Unused */
    }

    @Override
    public void onClick(View v) {
        // Chooses the action by the clicked view's id; onCreate wires main_button to this
        // listener.
        switch (v.getId()) {
            case R.id.main_button:
                try {
                    submitConfirmation();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.back_arrow:
                finish();
                // Closes with a slide-right exit and no enter animation.
                overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_confirm);

        setRootContent(R.id.root_content);

        setProgressIndicator(R.id.generic_progress_indicator);

        //Get the values received from the previous activity
        readIntentExtras();

        //Restore the saved state and handle success properly
        if (savedInstanceState != null) {
            // The saved-state key matches the one written in onSaveInstanceState, separate from
            // the intent extra of the same name.
            if (savedInstanceState.containsKey("extra_param_1")) {
                confirmed = savedInstanceState.getBoolean("extra_param_1", false);
            }

            // Finishing before any view lookup leaves the remaining fields unset, but the activity
            // is already closing.
            if (confirmed) {
                finish();
                return;
            }
        }

        //Set sign-up confirm fields
        emailView = findViewById(R.id.email_confirm);
        welcomeView = findViewById(R.id.welcome);

        // The password box is an edit_text inside the password_signup_confirm container, so it is
        // looked up within that view.
        View passwordSignupConfirm = findViewById(R.id.password_signup_confirm);
        passwordField = passwordSignupConfirm.findViewById(R.id.edit_text);
        passwordField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        passwordField.setImeActionLabel(getString(R.string.action_next), EditorInfo.IME_ACTION_NEXT);
        // Class text with password variation, together with the transformation method set below,
        // masks the typed characters.
        passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        passwordField.setHint(R.string.prompt_password_confirm);
        passwordField.addTextChangedListener(new FieldValidationWatcher(R.id.password_signup_confirm, passwordField));

        //Apply font from resources
        Typeface openSans = ResourcesCompat.getFont(this, R.font.open_sans);
        passwordField.setTypeface(openSans);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());

        //Set listeners
        findViewById(R.id.main_button).setOnClickListener(this);

        final EditText hcodeDigit1 = findViewById(R.id.hcode_1);
        final EditText hcodeDigit2 = findViewById(R.id.hcode_2);
        final EditText hcodeDigit3 = findViewById(R.id.hcode_3);
        final EditText hcodeDigit4 = findViewById(R.id.hcode_4);
        final EditText hcodeDigit5 = findViewById(R.id.hcode_5);

        //Set next focus navigation
        passwordField.setNextFocusDownId(R.id.hcode_1);
        // Right-focus links chain the five boxes in order; the fifth has none because its watcher
        // gets no next field.
        hcodeDigit1.setNextFocusRightId(R.id.hcode_2);
        hcodeDigit2.setNextFocusRightId(R.id.hcode_3);
        hcodeDigit3.setNextFocusRightId(R.id.hcode_4);
        hcodeDigit4.setNextFocusRightId(R.id.hcode_5);

        //Set watchers, keyboard action and filter all uppercase
        hcodeDigit1.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        hcodeDigit1.setImeActionLabel(getString(R.string.action_next), EditorInfo.IME_ACTION_NEXT);
        // Each watcher is given its own box and the next one; the fifth gets null, so it never
        // moves focus and instead starts the lookup.
        hcodeDigit1.addTextChangedListener(new HcodeTextWatcher(hcodeDigit1, hcodeDigit2));
        // Focusing a box empties it; the resulting text change resets that box's entry in
        // hcodeDigits to "".
        hcodeDigit1.setOnFocusChangeListener(new ClearOnFocusListener());
        // Upper-cases typed letters, so the code is sent in capitals.
        hcodeDigit1.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        hcodeDigit2.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        hcodeDigit2.setImeActionLabel(getString(R.string.action_next), EditorInfo.IME_ACTION_NEXT);
        hcodeDigit2.addTextChangedListener(new HcodeTextWatcher(hcodeDigit2, hcodeDigit3));
        hcodeDigit2.setOnFocusChangeListener(new ClearOnFocusListener());
        hcodeDigit2.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        hcodeDigit3.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        hcodeDigit3.setImeActionLabel(getString(R.string.action_next), EditorInfo.IME_ACTION_NEXT);
        hcodeDigit3.addTextChangedListener(new HcodeTextWatcher(hcodeDigit3, hcodeDigit4));
        hcodeDigit3.setOnFocusChangeListener(new ClearOnFocusListener());
        hcodeDigit3.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        hcodeDigit4.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        hcodeDigit4.setImeActionLabel(getString(R.string.action_next), EditorInfo.IME_ACTION_NEXT);
        hcodeDigit4.addTextChangedListener(new HcodeTextWatcher(hcodeDigit4, hcodeDigit5));
        hcodeDigit4.setOnFocusChangeListener(new ClearOnFocusListener());
        hcodeDigit4.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        // The last box offers Done, labelled with the "go" string, instead of Next.
        hcodeDigit5.setImeOptions(EditorInfo.IME_ACTION_DONE);
        hcodeDigit5.setImeActionLabel(getString(R.string.go), EditorInfo.IME_ACTION_DONE);
        hcodeDigit5.addTextChangedListener(new HcodeTextWatcher(hcodeDigit5, null));
        hcodeDigit5.setOnFocusChangeListener(new ClearOnFocusListener());
        hcodeDigit5.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        // The avatar and name views inside the interest card are filled from the 1006 lookup
        // reply.
        interestView = findViewById(R.id.hcode_interest);
        avatarView = interestView.findViewById(R.id.profile_picture);
        nameView = interestView.findViewById(R.id.name);

        interestErrorView = findViewById(R.id.error_interest);

        progressView = findViewById(R.id.progress_signup_confirm);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the confirmed flag is saved; the intent extras are read again in onCreate.
        outState.putBoolean("extra_param_1", confirmed);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Hides the keyboard opened by the password field when leaving the screen.
        AppUtils.hideKeyboard(passwordField);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsTracker.trackScreen(this, "SignupLastStep");

        // Refills the greeting with userName and the email text on each resume until signup is
        // confirmed; the welcome text takes focus first.
        if (!confirmed) {
            welcomeView.requestFocus();
            welcomeView.setText(getString(R.string.signup_welcome, userName));

            emailView.setText(email);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!confirmed) {
            // Once confirmed, the receiver is no longer attached on start.
            registerReceiver();
        }
    }

    @Override
    public void onServerResponse(int requestType, JSONArray response) {
        // Hidden before the switch so that replies of either type clear the indicator.
        hideLoading();

        switch (requestType) {
            case 1000:
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                builder.content(R.string.signup_email_redirect);
                builder.cancelable(true);
                final MaterialDialog dialog = builder.build();

                // Set at once rather than when the dialog appears, so a recreation during the 3000
                // ms delay already finishes the activity.
                confirmed = true;

                // After 3000 ms the keyboard is hidden and the redirect dialog built above is
                // shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.hideKeyboard(SignupConfirmActivity.this);
                        DialogUtils.show(dialog);
                    }
                }, 3000);
                break;
            case 1006:
                // A null or empty reply is handled as a lookup error with code 0, which for
                // request 1006 shows interestErrorView.
                if (response == null || response.length() == 0) {
                    handleErrorWithMessage(requestType, 0, null);

                } else {
                    // Only the first element is read; optString gives "" for a missing avatarURL
                    // or name.
                    JSONObject hcodeData = response.optJSONObject(0);
                    if (hcodeData != null && hcodeData.length() > 0) {
                        ImageLoader.loadImage(avatarView.getContext(), hcodeData.optString("avatarURL"), avatarView);
                        nameView.setText(hcodeData.optString("name"));

                        setViewVisibleAnimated(progressView, false);
                        setViewVisibleAnimated(interestView, true);

                    } else {
                        handleErrorWithMessage(requestType, 0, null);
                    }
                }

                break;
        }
    }

    @Override
    public void handleErrorWithMessage(int errorType, int errorCode, String message) {
        hideLoading();

        // Default text: code 3999 shows it for any request type. For signup (1000), codes 3000,
        // 3001, 3002 and 3014 use the server's message instead, and other codes keep the default.
        // For lookup (1006) the code is ignored and the card is swapped for the error view.
        String errorMessage = getString(R.string.error_unknown);

        if (errorCode == 3999) {
            showAlert(errorMessage);
            return;
        }

        switch (errorType) {
            case 1000:
                switch (errorCode) {
                    case 3000:
                    case 3001:
                    case 3002:
                    case 3014:
                        errorMessage = message;
                        break;

                }

                showAlert(errorMessage);
                break;

            case 1006:
                setViewVisibleAnimated(progressView, false);
                setViewVisibleAnimated(interestView, false);
                setViewVisibleAnimated(interestErrorView, true);

                break;
        }
    }

    /**
     * Sets a view's visibility state with animated alpha change
     *
     * @param view    View to apply changes to
     * @param visible Flag indicating the desired view state (true for SHOWN, false for HIDDEN)
     */
    private void setViewVisibleAnimated(final View view, final boolean visible) {

        // Showing sets the view VISIBLE when the fade to alpha 1 starts; hiding fades to alpha 0
        // and sets it GONE only when the fade ends. This way the view stays on screen while it
        // fades out.
        view.animate()
                .alpha(visible ? 1.0f : 0.0f)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (visible) {
                            view.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!visible) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) { /* Unused */ }

                    @Override
                    public void onAnimationRepeat(Animator animation) { /* Unused */ }
                }).start();
    }

    /**
     * Copies one box's text into its hcodeDigits slot and moves focus to the next box; on the
     * fifth box it starts the h-code lookup instead.
     */
    private class HcodeTextWatcher implements TextWatcher {
        private View currentField;
        private View nextField;

        HcodeTextWatcher(View currentField, View nextField) {
            this.currentField = currentField;
            this.nextField = nextField;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* Unused */ }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { /* Unused */ }

        @Override
        public void afterTextChanged(Editable s) {
            //Update the code digit
            setViewVisibleAnimated(interestErrorView, false);

            // Box ids hcode_1 to hcode_5 map to indices 0 to 4 of hcodeDigits.
            switch (currentField.getId()) {
                case R.id.hcode_1:
                    hcodeDigits[0] = s.toString();
                    break;
                case R.id.hcode_2:
                    hcodeDigits[1] = s.toString();
                    break;
                case R.id.hcode_3:
                    hcodeDigits[2] = s.toString();
                    break;
                case R.id.hcode_4:
                    hcodeDigits[3] = s.toString();
                    break;
                case R.id.hcode_5:
                    hcodeDigits[4] = s.toString();

                    // Only a non-empty fifth box sends the lookup, so clearing it on focus does
                    // not trigger a request.
                    if (s.length() > 0) {
                        sendHcodeVerification();

                        AppUtils.hideKeyboard(currentField);
                    }
                    break;

            }

            // Focus moves only when the box has text; an emptied box keeps focus.
            if (s.length() > 0 && nextField != null) {
                nextField.requestFocus(View.FOCUS_RIGHT);
            }
        }
    }

    /**
     * Empties a box as soon as it gains focus. The watcher then stores "" for that box and hides
     * the error view, without moving focus.
     */
    private class ClearOnFocusListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                ((TextView) v).setText("");
            }
        }
    }

}
