/*
 * Keeps a notifications page and its unread dot in step with the server while a screen runs. The
 * shared HLNotifications store holds the list: resume asks the server for both kinds of list,
 * handleMessage writes each reply into the store, and refreshViews and updateNotificationDot read
 * it back. attachView may come before or after the replies, since refreshViews skips views not yet
 * attached. Taps come back from the adapter through the two listener callbacks.
 */
package rs.fensaria.highlanders_app.utility.image;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;

import app.adapters.NotificationsAdapter;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.SinglePostActivity;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.models.HLNotifications;
import rs.fensaria.highlanders_app.models.Notification;
import rs.fensaria.highlanders_app.models.enums.ActionTypeEnum;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;
import us.highlanders.app.R;

/**
 * Loads the user's notifications and requests (replies 1416 and 1418) while its screen runs
 * (resume..pause), shows them in the notifications page it is attached to, and shows the
 * notification dot while some are unread. A tap on a post's notification opens the post; a request
 * is answered to the server (1419), which is then asked for the requests again.
 */
public class NotificationDotHelper implements ServerMessageListener, NotificationsAdapter.OnNotificationActionListener {

    /**
     * The screen of the helper.
     */
    public interface NotificationDotListener {

        /**
         * A null id makes resume skip both fetches and keeps the dot hidden.
         */
        String getCurrentUserId();

        /**
         * The dot telling of unread notifications, if the screen has one.
         */
        default View getNotificationDot() {
            // With null, updateNotificationDot returns at once, so a screen without a dot still
            // gets its list refreshed.
            return null;
        }
    }

    private final Context context;
    private final NotificationDotListener listener;
    /**
     * The constructor points this receiver at the helper; it hears server broadcasts only between
     * resume and pause.
     */
    private final ServerMessageReceiver receiver = new ServerMessageReceiver();

    /**
     * Null until attachView runs; refreshViews checks both views for null.
     */
    private NotificationsAdapter adapter;
    private View noResultView;

    public NotificationDotHelper(Context context, NotificationDotListener listener) {
        this.context = context;
        this.listener = listener;
        receiver.setListener(this);
    }

    /**
     * Shows the notifications in the page's list.
     */
    public void attachView(View root) {
        RecyclerView recyclerView = root.findViewById(R.id.rv_notifications);
        noResultView = root.findViewById(R.id.no_notifications);

        // The adapter is built on the list the store returns now; refreshViews only asks it to
        // redraw.
        adapter = new NotificationsAdapter(HLNotifications.getInstance().getNotifications());
        adapter.setListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(root.getContext()));
        recyclerView.setAdapter(adapter);
        // Shows at once whatever the store already holds, including the empty-state view.
        refreshViews();
    }

    public void resume() {
        IntentFilter filter = new IntentFilter("broadcast_server_response");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        String userId = listener.getCurrentUserId();
        // Both fetches need a BaseActivity; from any other Context only the receiver is
        // registered.
        if (userId != null && context instanceof BaseActivity) {
            HLNotifications.getInstance().callForNotifications((BaseActivity) context, this, userId, false);
            HLNotifications.getInstance().callForNotifRequests((BaseActivity) context, this, userId, false);
        }
    }

    public void pause() {
        // Pairs with the registration in resume, so replies arriving after pause are not handled
        // here.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Override
    public void handleMessage(int actionCode, JSONArray response) {
        // An answered request (1419) refetches the requests, whose 1418 reply then updates the
        // views; the 1419 reply itself stops at the next check.
        if (actionCode == 1419 && context instanceof BaseActivity)
            HLNotifications.getInstance().callForNotifRequests((BaseActivity) context, this, listener.getCurrentUserId(), false);
        if (actionCode != 1416 && actionCode != 1418) return;

        // The flag is true only for a 1418 reply, telling the store the reply holds requests
        // rather than notifications.
        HLNotifications.getInstance().setNotifications(response, actionCode == 1418);
        refreshViews();
        // A null user id hides the dot even when unread notifications are stored.
        updateNotificationDot(listener.getNotificationDot(), listener.getCurrentUserId() != null);
    }

    @Override
    public void handleError(int actionCode, int errorCode) {}

    @Override
    public void onNotificationClick(Notification notification) {
        // A notification without a valid post id does nothing when tapped.
        if (AppUtils.isStringValid(notification.getPostId()))
            context.startActivity(new Intent(context, SinglePostActivity.class).putExtra("extra_param_1", notification.getPostId()));
    }

    @Override
    public void onNotificationActionClick(Notification notification, ActionTypeEnum action, View button) {
        // Sending needs a BaseActivity for the socket.
        if (!(context instanceof BaseActivity)) return;

        Object[] message = null;
        try {
            message = MessageBuilder.buildRequestAnswer(listener.getCurrentUserId(), notification.getId(), action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The helper is the reply listener, so the answer comes back to handleMessage as 1419.
        SocketManager.getInstance((HLApp) ((BaseActivity) context).getApplication()).sendMessage(this, (BaseActivity) context, message);
    }

    private void refreshViews() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
        if (noResultView != null)
            noResultView.setVisibility(HLNotifications.getInstance().getNotifications().isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the dot for a signed-in user with unread notifications.
     */
    public static void updateNotificationDot(View dot, boolean userValid) {
        // Screens without a dot pass null.
        if (dot == null) return;

        boolean unread = false;
        for (Notification notification : HLNotifications.getInstance().getNotifications()) {
            // The flag stays true once any unread item is seen: read, unread, read gives true.
            unread |= !notification.isRead();
        }
        dot.setVisibility(userValid && unread ? View.VISIBLE : View.GONE);
    }
}
