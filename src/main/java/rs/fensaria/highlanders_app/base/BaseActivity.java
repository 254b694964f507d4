package rs.fensaria.highlanders_app.base;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;

import io.realm.Realm;

import rs.fensaria.highlanders_app.models.HLUser;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;

import us.highlanders.app.R;

/**
 * Common superclass of the app's activities. It holds the signed-in user read from Realm, takes the
 * server replies through {@link #serverMessageReceiver} while the activity is resumed and passes
 * them to {@link #onServerResponse} and {@link #onServerError}, and shows the progress indicator
 * and the messages.
 */
public abstract class BaseActivity extends AppCompatActivity implements ServerMessageListener,
        ServerResponseListener, PageCallbacks {

    /**
     * The signed-in user; an empty user while the app is used as guest.
     */
    protected HLUser currentUser;

    /**
     * Id of {@link #currentUser}.
     */
    protected String currentUserId;

    /**
     * Opened in onCreate and closed in onDestroy. Fragments get this same object through getRealm.
     */
    protected Realm realm;

    /**
     * Created by the subclass with itself as listener; registered while the activity is resumed.
     */
    protected ServerMessageReceiver serverMessageReceiver;

    private View rootContent;

    private View progressIndicator;

    private TextView progressMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read first: the fragments a recreated activity gets back attach in super.onCreate and
        // take the user and the Realm from here.
        realm = Realm.getDefaultInstance();
        currentUser = new HLUser().readUser(realm);
        // readUser has to return a user, an empty one for a guest, because getId is called on it
        // without a null check.
        currentUserId = currentUser.getId();

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Subclasses that never create a receiver get no broadcasts. onPause uses the same check,
        // so registering and unregistering stay paired.
        if (serverMessageReceiver != null) {
            // Replies to requests and real-time events share one receiver.
            IntentFilter filter = new IntentFilter("broadcast_server_response");
            filter.addAction("broadcast_realtime_communication");
            LocalBroadcastManager.getInstance(this).registerReceiver(serverMessageReceiver, filter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (serverMessageReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(serverMessageReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        // The fragments are torn down inside super.onDestroy, so they are gone before the Realm
        // they share is closed.
        super.onDestroy();

        if (HLApp.isRealmValid(realm)) {
            realm.close();
        }
    }

    /**
     * Reads the extras of the launching intent.
     */
    protected void manageIntent() {}

    public HLUser getCurrentUser() {
        return currentUser;
    }

    public Realm getRealm() {
        return realm;
    }

    /**
     * @param id of the view holding the content of the screen
     */
    public void setRootContent(int id) {
        rootContent = findViewById(id);
    }

    /**
     * @param id of the progress overlay; its "progress_message" text view shows the progress
     *           message
     */
    public void setProgressIndicator(int id) {
        progressIndicator = findViewById(id);
        // Call this after setContentView. If the id isn't in the layout, findViewById returns null
        // and this line throws. Without a progress_message view, setProgressMessage does nothing.
        progressMessage = progressIndicator.findViewById(R.id.progress_message);
    }

    public void setProgressMessage(int stringRes) {
        setProgressMessage(getString(stringRes));
    }

    public void setProgressMessage(String text) {
        if (progressMessage != null) {
            progressMessage.setText(text);
        }
    }

    public void setFullScreen(boolean fullScreen) {
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Shows the message with a button that runs the action.
     */
    public void showSnackWithAction(int textRes, int actionRes, final View.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(textRes)
                .setPositiveButton(actionRes, (dialog, which) -> listener.onClick(rootContent))
                .show();
    }

    /*
     * PageCallbacks
     */

    @Override
    public void showLoadingIndicator() {
        // Both methods do nothing until setProgressIndicator has been called.
        if (progressIndicator != null) {
            progressIndicator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideLoading() {
        if (progressIndicator != null) {
            progressIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public void showAlert(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showAlert(int stringRes) {
        showAlert(getString(stringRes));
    }

    @Override
    public void clearContent() {
        hideLoading();
        // The null resolves to the String overload, and TextView.setText(null) shows an empty
        // text.
        setProgressMessage(null);
    }

    @Override
    public void showGenericError() {
        showAlert(R.string.error_generic_operation);
    }

    /*
     * Server replies
     */

    @Override
    public void handleMessage(int actionCode, JSONArray response) {
        // Replies aren't filtered here, so subclasses check actionCode, as LoginActivity does.
        onServerResponse(actionCode, response);
    }

    @Override
    public void handleError(int actionCode, int errorCode) {
        onServerError(actionCode, errorCode);
    }

    /**
     * A successful reply to a request of this activity.
     */
    public void onServerResponse(int actionCode, JSONArray response) {}

    /**
     * An error reply to a request of this activity.
     */
    public void onServerError(int actionCode, int errorCode) {}

    @Override
    public void onRequestFailed(int actionCode) {}
}
