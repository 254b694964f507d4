package rs.fensaria.highlanders_app.services

import android.app.IntentService
import android.content.Context
import android.content.Intent
import rs.fensaria.highlanders_app.base.HLApp
import rs.fensaria.highlanders_app.websocket_connection.SocketManager

/**
 * Opens the connection to the server, through which the server replies and pushes arrive.
 */
open class SubscribeToSocketService : IntentService(SubscribeToSocketService::class.simpleName) {

    companion object {
        @JvmStatic
        fun startService(context: Context) {
            context.startService(Intent(context, SubscribeToSocketService::class.java))
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        // IntentService runs this on its worker thread, so connect() may block here; the service
        // stops itself once all intents are handled.
        SocketManager.getInstance(application as HLApp).connect()
    }
}
