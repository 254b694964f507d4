package rs.fensaria.highlanders_app.services

import android.content.Context
import android.content.Intent

/**
 * Keeps the chats up to date: opens the connection to the server, through which the chat messages
 * of the user are pushed.
 */
class HandleChatsUpdateService : SubscribeToSocketService() {

    companion object {
        @JvmStatic
        fun startService(context: Context) {
            // Starts this subclass; its only work is the inherited onHandleIntent, which connects
            // the socket.
            context.startService(Intent(context, HandleChatsUpdateService::class.java))
        }
    }
}
