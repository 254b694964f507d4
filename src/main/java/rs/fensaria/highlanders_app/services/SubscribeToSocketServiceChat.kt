package rs.fensaria.highlanders_app.services

import android.content.Context
import android.content.Intent

/**
 * Opens the connection to the server for the chat, through which the chat pushes arrive.
 */
class SubscribeToSocketServiceChat : SubscribeToSocketService() {

    companion object {
        @JvmStatic
        fun startService(context: Context) {
            // Starts this subclass; its work is the inherited onHandleIntent, which connects the
            // socket.
            context.startService(Intent(context, SubscribeToSocketServiceChat::class.java))
        }
    }
}
