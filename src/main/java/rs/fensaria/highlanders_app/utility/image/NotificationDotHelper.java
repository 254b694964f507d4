package rs.fensaria.highlanders_app.utility.image;

import android.content.Context;
import android.content.IntentFilter;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;

import app.adapters.NotificationsAdapter;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.models.HLNotifications;
import rs.fensaria.highlanders_app.models.Notification;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import us.highlanders.app.R;

/**
 * Loads the user's notifications and requests (replies 1416 and 1418) while its screen runs
 * (resume..pause), shows them in the notifications page it is attached to, and shows the
 * notification dot while some are unread.
 */
public class NotificationDotHelper implements ServerMessageListener {

    /**
     * The screen of the helper.
     */
    public interface NotificationDotListener {

        String getCurrentUserId();

        /**
         * The dot telling of unread notifications, if the screen has one.
         */
        default View getNotificationDot() {
            return null;
        }
    }

    private final Context context;
    private final NotificationDotListener listener;
    private final ServerMessageReceiver receiver = new ServerMessageReceiver();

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

        adapter = new NotificationsAdapter(HLNotifications.getInstance().getNotifications());
        recyclerView.setLayoutManager(new LinearLayoutManager(root.getContext()));
        recyclerView.setAdapter(adapter);
        refreshViews();
    }

    public void resume() {
        IntentFilter filter = new IntentFilter("broadcast_server_response");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        String userId = listener.getCurrentUserId();
        if (userId != null && context instanceof BaseActivity) {
            HLNotifications.getInstance().callForNotifications((BaseActivity) context, this, userId, false);
            HLNotifications.getInstance().callForNotifRequests((BaseActivity) context, this, userId, false);
        }
    }

    public void pause() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Override
    public void handleMessage(int actionCode, JSONArray response) {
        if (actionCode != 1416 && actionCode != 1418) return;

        HLNotifications.getInstance().setNotifications(response, actionCode == 1418);
        refreshViews();
        updateNotificationDot(listener.getNotificationDot(), listener.getCurrentUserId() != null);
    }

    @Override
    public void handleSequence(int actionCode, int errorCode) {}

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
        if (dot == null) return;

        boolean unread = false;
        for (Notification notification : HLNotifications.getInstance().getNotifications()) {
            unread |= !notification.isRead();
        }
        dot.setVisibility(userValid && unread ? View.VISIBLE : View.GONE);
    }
}
