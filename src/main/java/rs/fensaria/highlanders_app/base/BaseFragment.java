package rs.fensaria.highlanders_app.base;

import android.content.Context;
import android.content.IntentFilter;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;

import io.realm.Realm;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.wishes.WishesView;
import rs.fensaria.highlanders_app.models.HLUser;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;

/**
 * Common superclass of the app's fragments. It takes the user and the Realm of the hosting
 * {@link BaseActivity}, takes the server replies through {@link #serverMessageReceiver} while the
 * fragment is resumed and passes them to {@link #onServerResponse} and {@link #onServerError}.
 */
public abstract class BaseFragment extends Fragment implements ServerMessageListener, ServerResponseListener {

    /**
     * The signed-in user of the hosting activity.
     */
    protected HLUser currentUser;

    protected Realm realm;

    /**
     * Created by the subclass with itself as listener; registered while the fragment is resumed.
     */
    protected ServerMessageReceiver serverMessageReceiver;

    /**
     * The hosting activity, showing the loading indicator and the messages of the page.
     */
    protected PageCallbacks pageCallbacks;

    /**
     * The hosting wishes wizard, for its step fragments.
     */
    protected WishesView wishesView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The activity read these before its super.onCreate. A recreated activity's fragments
        // attach during that call, so the values are already set.
        if (context instanceof BaseActivity) {
            currentUser = ((BaseActivity) context).getCurrentUser();
            // Owned by the activity, which closes it in its onDestroy.
            realm = ((BaseActivity) context).getRealm();
        }
        // Each of these stays null when the host doesn't implement the interface, so subclasses
        // have to check before use.
        if (context instanceof PageCallbacks) {
            pageCallbacks = (PageCallbacks) context;
        }
        if (context instanceof WishesView) {
            wishesView = (WishesView) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause uses the same null check, so registering and unregistering stay paired.
        if (serverMessageReceiver != null) {
            IntentFilter filter = new IntentFilter("broadcast_server_response");
            filter.addAction("broadcast_realtime_communication");
            // getContext is non-null between onAttach and onDetach, which covers onResume and
            // onPause.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(serverMessageReceiver, filter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (serverMessageReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(serverMessageReceiver);
        }
    }

    public HLUser getCurrentUser() {
        return currentUser;
    }

    /*
     * Server replies
     */

    @Override
    public void handleMessage(int actionCode, JSONArray response) {
        onServerResponse(actionCode, response);
    }

    @Override
    public void handleError(int actionCode, int errorCode) {
        onServerError(actionCode, errorCode);
    }

    /**
     * A successful reply to a request of this fragment.
     */
    public void onServerResponse(int actionCode, JSONArray response) {}

    /**
     * An error reply to a request of this fragment.
     */
    public void onServerError(int actionCode, int errorCode) {}

    @Override
    public void onRequestFailed(int actionCode) {}
}
