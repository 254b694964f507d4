/*
 * Collects an email address, checks that it is present and well formed, and sends a password-reset
 * message over the shared socket connection. The activity itself is passed as both listeners, so
 * the reply comes back through onServerResponse or handleErrorWithMessage, and a send that cannot
 * be built goes to onRequestFailed. Each of these three callbacks hides the loading indicator
 * shown before sending. The receiver listener is reattached in onStart.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_login;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONException;

import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.FieldValidationWatcher;
import rs.fensaria.highlanders_app.utility.Logger;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerEventListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;

import us.highlanders.app.R;

/**
 * Activity used to request a password reset
 */
public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener,
        ServerEventListener, ServerResponseListener {

    /**
     * Used as the Logger tag when the reset message cannot be built.
     */
    public static final String TAG = ResetPasswordActivity.class.getCanonicalName();

    private EditText emailField;

    /**
     * Validates and submits request for password reset
     */
    private void submitPasswordReset() {

        String inputEmail = emailField.getText().toString();

        // The empty check runs before the format check, so a blank field gets its own message
        // instead of the invalid-email one.
        if (!AppUtils.isStringValid(inputEmail)) {
            showAlert(getString(R.string.error_recovery_email_empty));
            return;
        }

        if (!AppUtils.isEmailValid(inputEmail)) {
            showAlert(R.string.error_invalid_email);
            return;
        }

        // The progress shows until a callback hides it.
        showLoadingIndicator();
        try {
            // Building the message can throw; the catch below then calls onRequestFailed(1007)
            // directly so the loading indicator shown above is hidden.
            Object[] message = MessageBuilder.buildPasswordReset(inputEmail);
            SocketManager.getInstance((HLApp) getApplication()).sendMessage(this, this, message);

        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage());
            e.printStackTrace();

            // 1007 is the same request type that onServerResponse and handleErrorWithMessage
            // switch on for the reset request.
            onRequestFailed(1007);
        }
    }

    /**
     * Creates the receiver only when the serverMessageReceiver field is still null, then points
     * its listener at this activity; being called from onStart, it reattaches the listener each
     * time the screen becomes visible.
     */
    protected void registerReceiver() {
        if (serverMessageReceiver == null) {
            serverMessageReceiver = new ServerMessageReceiver();
        }
        serverMessageReceiver.setListener(this);
    }

    @Override
    public void onRequestFailed(int requestType) {
        // Only the indicator is removed; no alert is shown for a failed send.
        hideLoading();
    }

    @Override
    public void onServerError(int requestType, int status) { /* Unused - N/A */ }

    @Override
    public void onClick(View v) { /* Unused - N/A */ }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        setRootContent(R.id.root_content);

        setProgressIndicator(R.id.generic_progress_indicator);

        //Set email field, with validation
        emailField = findViewById(R.id.reset_pwd_email);
        // The watcher receives both the field's id and the field.
        emailField.addTextChangedListener(new FieldValidationWatcher(R.id.reset_pwd_email, emailField));

        //Set the listeners
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Closes with a slide-down exit and no enter animation.
                overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down);
            }
        });

        findViewById(R.id.main_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPasswordReset();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Hides the keyboard so it does not stay open over the next screen.
        AppUtils.hideKeyboard(emailField);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reports this screen to analytics under the name "ResetPassword".
        AnalyticsTracker.trackScreen(this, "ResetPassword");
    }

    @Override
    protected void onStart() {
        super.onStart();

        registerReceiver();
    }

    @Override
    public void onServerResponse(int requestType, JSONArray response) {
        // Hidden before the switch so every reply clears the indicator, although only 1007 has
        // further handling.
        hideLoading();

        switch (requestType) {
            case 1007:
                showAlert(R.string.reset_password_sent);

                // The keyboard is hidden one second (1000 ms) after the confirmation alert is
                // shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.hideKeyboard(ResetPasswordActivity.this);
                    }
                }, 1000);
                break;
        }
    }

    @Override
    public void handleErrorWithMessage(int errorType, int errorCode, String message) {
        hideLoading();

        // Default text: error 3999 shows it for any request type. For request 1007 it is replaced
        // by the server's own message only when the code is 3015. Other request types get no alert
        // at all.
        String toastMessage = getString(R.string.error_unknown);

        if (errorCode == 3999) {
            showAlert(toastMessage);
            return;
        }

        switch (errorType) {
            case 1007:
                switch (errorCode) {
                    case 3015:
                        toastMessage = message;
                        break;

                }
                showAlert(toastMessage);
                break;
        }
    }

}
