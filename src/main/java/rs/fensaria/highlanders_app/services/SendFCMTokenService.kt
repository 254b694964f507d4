/*
 * Runs on the IntentService worker thread. It returns at once when no push token is stored.
 * Otherwise it reads the user from a Realm opened for this call and sends the token request built
 * by MessageBuilder.buildPushTokenRequest.
 */
package rs.fensaria.highlanders_app.services

import android.app.IntentService
import android.content.Context
import android.content.Intent
import io.realm.Realm
import rs.fensaria.highlanders_app.base.HLApp
import rs.fensaria.highlanders_app.models.HLUser
import rs.fensaria.highlanders_app.utility.AppPreferences
import rs.fensaria.highlanders_app.utility.realm.RealmUtils
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder
import rs.fensaria.highlanders_app.websocket_connection.SocketManager

/**
 * Sends the push token the app has, if any, to the server for the signed-in user.
 */
class SendFCMTokenService : IntentService(SendFCMTokenService::class.simpleName) {

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startService(Intent(context, SendFCMTokenService::class.java))
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        val token = AppPreferences.getPushToken(this) ?: return
        var realm: Realm? = null
        // The finally block closes the Realm even when reading the user or sending throws.
        try {
            realm = RealmUtils.getRealmInstance()
            val user = HLUser().readUser(realm)
            // A user that is not valid gets no request.
            if (user.isValid) {
                SocketManager.getInstance(application as HLApp)
                        .sendMessage(null, this, MessageBuilder.buildPushTokenRequest(user.userId, token))
            }
        } finally {
            RealmUtils.closeRealm(realm)
        }
    }
}
