package rs.fensaria.highlanders_app.models;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;

/**
 * The notifications of the user: asks the server for them, page by page, and keeps them.
 */
public class HLNotifications {

    /**
     * Created on the first getInstance call and kept in the static field for the life of the
     * process.
     */
    private static HLNotifications instance;

    /** Notifications and requests, as the server sent them. */
    private final List<Notification> notifications = new ArrayList<>();
    /**
     * Page of the last request sent, not of the last reply. It is 0 before the first request and
     * after a switch.
     */
    private int notificationsPage, requestsPage;

    public static HLNotifications getInstance() {
        if (instance == null) {
            instance = new HLNotifications();
        }
        return instance;
    }

    /**
     * Asks the server for the first page of the notifications, or the next one with loadMore.
     * The reply goes to the listener.
     */
    public void callForNotifications(BaseActivity activity, ServerMessageListener listener, String userId, boolean loadMore) {
        // Counted before sending, so setNotifications judges a reply by the latest request: the
        // first call gives 1, then loadMore gives 2 and 3.
        notificationsPage = loadMore ? notificationsPage + 1 : 1;

        Object[] message = null;
        try {
            message = MessageBuilder.getNotifications(userId, notificationsPage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SocketManager.getInstance((HLApp) activity.getApplication()).sendMessage(listener, activity, message);
    }

    /**
     * As {@link #callForNotifications}, for the requests.
     */
    public void callForNotifRequests(BaseActivity activity, ServerMessageListener listener, String userId, boolean loadMore) {
        requestsPage = loadMore ? requestsPage + 1 : 1;

        Object[] message = null;
        try {
            message = MessageBuilder.getNotificationRequests(userId, requestsPage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SocketManager.getInstance((HLApp) activity.getApplication()).sendMessage(listener, activity, message);
    }

    /**
     * Keeps the notifications (or the requests) of a server reply: a first page replaces the
     * ones of its kind, a later page is added to them.
     */
    public void setNotifications(JSONArray data, boolean requests) {
        // Page 0 or 1 counts as a first page, so the kept entries of this kind are dropped before
        // adding. The other kind stays.
        if ((requests ? requestsPage : notificationsPage) <= 1) {
            for (Iterator<Notification> it = notifications.iterator(); it.hasNext(); ) {
                if (it.next().isRequest() == requests) it.remove();
            }
        }
        for (int i = 0; i < data.length(); i++) {
            JSONObject json = data.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (json != null) notifications.add(new Notification().deserializeToClass(json));
        }
    }

    /**
     * The live list: later replies and resets change what the caller holds.
     */
    public List<Notification> getNotifications() {
        return notifications;
    }

    /**
     * Forgets the notifications, for another identity.
     */
    public void resetCollectionsForSwitch() {
        notifications.clear();
        notificationsPage = 0;
        requestsPage = 0;
    }
}
