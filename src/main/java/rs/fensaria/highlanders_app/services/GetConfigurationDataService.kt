/*
 * Fetches per-user data once when started: it reads the stored user, sends the request built by
 * MessageBuilder.getWishesSummary through SocketManager, and waits for the server reply, which
 * arrives as a local broadcast. A reply with action code 1822 is saved on the user through
 * saveConfigurationData. The service stops on that reply, on an error for that code, or on any
 * failed request. The Realm and the receiver live from onCreate to onDestroy.
 */
package rs.fensaria.highlanders_app.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.realm.Realm
import org.json.JSONArray
import rs.fensaria.highlanders_app.base.HLApp
import rs.fensaria.highlanders_app.models.HLUser
import rs.fensaria.highlanders_app.utility.realm.RealmUtils
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener
import rs.fensaria.highlanders_app.websocket_connection.SocketManager

/**
 * Asks the server for the configuration data of the signed-in user (request 1822) and saves it on
 * the user; the service stops with the reply.
 */
class GetConfigurationDataService : Service(), ServerMessageListener, ServerResponseListener {

    companion object {
        @JvmStatic
        fun startService(context: Context) {
            context.startService(Intent(context, GetConfigurationDataService::class.java))
        }
    }

    private val receiver = ServerMessageReceiver()

    private var realm: Realm? = null

    override fun onCreate() {
        super.onCreate()

        realm = RealmUtils.getRealmInstance()
        receiver.setListener(this)
        // Registered before onStartCommand sends the request, so the reply cannot arrive unheard;
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(receiver, IntentFilter("broadcast_server_response"))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val user = HLUser().readUser(realm)
        // Without a valid signed-in user nothing is sent and the service ends at once.
        if (user.isValid) {
            SocketManager.getInstance(application as HLApp)
                    .sendMessage(this, this, MessageBuilder.getWishesSummary(user.userId))
        } else {
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        RealmUtils.closeRealm(realm)
        super.onDestroy()
    }

    override fun handleMessage(actionCode: Int, response: JSONArray?) {
        if (actionCode == 1822) {
            // Only the first object of the reply is saved; a null reply or a missing object skips
            // the save, but the service still stops.
            response?.optJSONObject(0)?.let { data ->
                realm?.executeTransaction { r -> HLUser().readUser(r).saveConfigurationData(data) }
            }
            stopSelf()
        }
    }

    override fun handleError(actionCode: Int, errorCode: Int) {
        // Errors for other action codes are ignored and the service keeps running.
        if (actionCode == 1822) stopSelf()
    }

    override fun onRequestFailed(actionCode: Int) {
        stopSelf()
    }
}
