/*
 * Shows a log-in form and a sign-up form in one layout and switches between them by visibility.
 * Log-in checks the fields and sends request 1001 over the socket. A reply to it holding a user
 * object writes that user with the activity's realm, starts the fetching and chat update services,
 * and replaces the whole task with HomeActivity. Sign-up sends nothing from here: it checks the
 * fields and hands them to SignupConfirmActivity as intent extras. Log-in errors show either the
 * server's text or a generic alert, and failed sends show the generic error.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.HomeActivity;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.models.HLUser;
import rs.fensaria.highlanders_app.services.FetchingOperationsService;
import rs.fensaria.highlanders_app.services.HandleChatsUpdateService;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerEventListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;

import us.highlanders.app.R;

/**
 * Log-in and sign-up screen: the log-in form signs the user in and opens Home, the sign-up form
 * goes on to {@link SignupConfirmActivity}, and the "forgot password" link opens
 * {@link ResetPasswordActivity}.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener,
        ServerEventListener, ServerResponseListener {

    /**
     * The interest a new user starts to follow. The sign-up form chooses none; the H-code of
     * {@link SignupConfirmActivity} names one instead.
     */
    public static class InterestItem implements Serializable {}

    /**
     * Exactly one of the two forms is visible at a time; the switch links toggle them.
     */
    private View loginForm;
    private View signupForm;

    private EditText emailLogin;
    private EditText passwordLogin;

    private EditText nameSignup;
    private EditText emailSignup;
    private EditText passwordSignup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        setRootContent(R.id.root_content);
        setProgressIndicator(R.id.generic_progress_indicator);

        loginForm = findViewById(R.id.login_form);
        emailLogin = findViewById(R.id.email_login);
        passwordLogin = findViewById(R.id.password_login);

        signupForm = findViewById(R.id.signup_form);
        nameSignup = findViewById(R.id.user_name);
        emailSignup = findViewById(R.id.email_signup);
        passwordSignup = findViewById(R.id.password_signup);

        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_signup).setOnClickListener(this);
        findViewById(R.id.switch_btn).setOnClickListener(this);
        findViewById(R.id.switch_text).setOnClickListener(this);
        findViewById(R.id.password_recovery).setOnClickListener(this);

        serverMessageReceiver = new ServerMessageReceiver();
        serverMessageReceiver.setListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                submitLogin();
                break;

            case R.id.btn_signup:
                submitSignup();
                break;

            // The sign-up form's link leads back to the log-in form, and the other way round.
            case R.id.switch_btn:
            case R.id.switch_text:
                // Both links run the same toggle, decided by whether the log-in form is visible
                // now: if it is, the sign-up form is shown instead.
                boolean showSignup = loginForm.getVisibility() == View.VISIBLE;
                loginForm.setVisibility(showSignup ? View.GONE : View.VISIBLE);
                signupForm.setVisibility(showSignup ? View.VISIBLE : View.GONE);
                break;

            case R.id.password_recovery:
                startActivity(new Intent(this, ResetPasswordActivity.class));
                break;
        }
    }

    /**
     * Checks the log-in form and sends the log-in request.
     */
    private void submitLogin() {
        // The e-mail is trimmed but the password is not, so spaces typed in the password are kept.
        String email = emailLogin.getText().toString().trim();
        String password = passwordLogin.getText().toString();

        // Emptiness is checked before format, so a blank form shows the all-fields alert and not
        // the invalid e-mail one.
        if (!AppUtils.isStringValid(email) || !AppUtils.isStringValid(password)) {
            showAlert(R.string.error_all_fields_required);
            return;
        }

        if (!AppUtils.isEmailValid(email)) {
            showAlert(R.string.error_invalid_email);
            return;
        }

        // The indicator shown here is hidden again in each of the callbacks below.
        AppUtils.hideKeyboard(this);
        showLoadingIndicator();

        try {
            Object[] message = MessageBuilder.buildLoginRequest(email, password);
            SocketManager.getInstance((HLApp) getApplication()).sendMessage(this, this, message);

        } catch (JSONException e) {
            e.printStackTrace();
            // A message that cannot be built goes down the same path as a failed send, under the
            // log-in code 1001.
            onRequestFailed(1001);
        }
    }

    /**
     * Checks the sign-up form and opens the confirmation step with what it holds.
     */
    private void submitSignup() {
        String userName = nameSignup.getText().toString().trim();
        String email = emailSignup.getText().toString().trim();
        String password = passwordSignup.getText().toString();

        if (!AppUtils.isStringValid(userName) || !AppUtils.isStringValid(email) || !AppUtils.isStringValid(password)) {
            showAlert(R.string.error_all_fields_required);
            return;
        }

        if (!AppUtils.isEmailValid(email)) {
            showAlert(R.string.error_invalid_email);
            return;
        }

        // Password rules apply only on sign-up; log-in accepts any non-empty password.
        if (!AppUtils.isValidPassword(password)) {
            showAlert(R.string.error_invalid_password);
            return;
        }

        Intent intent = new Intent(this, SignupConfirmActivity.class);
        intent.putExtra("extra_param_1", userName);
        // Tells this sign-up apart from any other one of the same e-mail.
        intent.putExtra("extra_param_2", UUID.randomUUID().toString());
        // The moment of sign-up, passed as a Serializable extra.
        intent.putExtra("extra_param_3", new Date());
        // The cast picks the Serializable overload of putExtra, so the extra is present with a
        // null value.
        intent.putExtra("extra_param_4", (InterestItem) null);
        intent.putExtra("extra_param_5", email);
        intent.putExtra("extra_param_6", password);
        // This activity is not finished, so going back from the confirmation step returns to the
        // filled form.
        startActivity(intent);
    }

    @Override
    public void onServerResponse(int requestType, JSONArray response) {
        hideLoading();

        // Replies of other types, or with no object at index 0, only hide the indicator.
        if (requestType == 1001 && response != null && response.optJSONObject(0) != null) {
            // The user of the reply takes the place of the guest, then Home opens anew for it.
            HLUser user = new HLUser().deserializeToClass(response.optJSONObject(0));
            user.write(realm);

            // Started with the application context, not with this activity, which finishes right
            // after.
            FetchingOperationsService.startService(getApplicationContext());
            HandleChatsUpdateService.startService(getApplicationContext());

            Intent intent = new Intent(this, HomeActivity.class);
            // Clearing the task removes this screen and everything below it, so back from Home
            // cannot return to log-in.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void handleErrorWithMessage(int errorType, int errorCode, String message) {
        hideLoading();

        // Errors of other request types only hide the indicator.
        if (errorType == 1001) {
            // A wrong password (3003) or an unknown e-mail (3004) shows the server's text.
            showAlert(errorCode == 3003 || errorCode == 3004 ? message : getString(R.string.error_unknown));
        }
    }

    @Override
    public void onRequestFailed(int requestType) {
        // Hit by send failures of any request type and by a log-in message that could not be
        // built.
        hideLoading();
        showGenericError();
    }
}
