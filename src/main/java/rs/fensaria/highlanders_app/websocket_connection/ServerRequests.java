package rs.fensaria.highlanders_app.websocket_connection;

import android.content.Context;

import org.json.JSONException;

import io.realm.Realm;

import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.models.HLUser;
import rs.fensaria.highlanders_app.utility.realm.RealmUtils;

/**
 * Requests sent on behalf of the whole app rather than of a screen.
 */
public class ServerRequests {

    /**
     * Tells the server that the user leaves, then the app goes on as guest: an empty user is
     * stored in place of the user.
     */
    public static void logout(Context context, String userId) throws JSONException {

        // The request carries no listener, so a failed send reaches no one; the local sign-out
        // below goes ahead either way.
        SocketManager.getInstance((HLApp) context.getApplicationContext())
                .sendMessage(null, context, MessageBuilder.buildLogoutRequest(userId));

        // The Realm instance is opened only for this write and closed again right after it.
        Realm realm = RealmUtils.getRealmInstance();
        new HLUser().write(realm);
        RealmUtils.closeRealm(realm);
    }
}
