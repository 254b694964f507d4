package rs.fensaria.highlanders_app.services

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.realm.Realm
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import rs.fensaria.highlanders_app.models.chat.ChatRoom
import rs.fensaria.highlanders_app.utility.Logger
import rs.fensaria.highlanders_app.utility.realm.RealmUtils
import rs.fensaria.highlanders_app.websocket_connection.ChatRoomValidator
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver

/**
 * This service allow the creation of a [ChatRoom] for the current room and
 * save it
 */
class HandleChatCreationService: Service(), ServerMessageListener {

    /**
     * This broadcast receiver allow the listening of the server response
     */
    private lateinit var receiver: ServerMessageReceiver

    /** Local realm reference */
    private var realm: Realm? = null

    /**
     * Static content
     */
    companion object {

        /** Class Tag */
        private val logTag: String? = HandleChatCreationService::class.simpleName

        /**
         * The chat room handled by this service
         */
        lateinit var room: ChatRoom
    }

    /**
     * Save current chat room
     * @param realm local realm reference
     */
    private object SaveRoomTransaction : Realm.Transaction {
        override fun execute(realm: Realm) {
            realm.copyToRealmOrUpdate(room)
        }
    }

    /**
     * Sends the room data; the service is stopped when the result is missing or negative
     */
    private fun callServer() {

        // A JSONException while building the request is treated like a negative result and stops
        // the service.
        val result: Array<Any?>? = try {
            ChatRoomValidator.sendRoomCreation(room)
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }

        /** if the result is not valid, exit */
        if (result == null || !(result[0] as Boolean)) exitOps()

    }

    override fun onCreate() {
        super.onCreate()

        /** Initialize receiver */
        receiver = ServerMessageReceiver()

    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * On Destroy implementation
     */
    override fun onDestroy() {
        /** close service result */
        exitOps(false)

        /** Close local realm reference */
        RealmUtils.closeRealm(realm)

        // exitOps(false) only unregisters the receiver here, because the service is already being
        // destroyed.
        super.onDestroy()
    }

    /**
     * On Start Command implementation
     * @param intent argument -> not used
     * @param flags argument -> not used
     * @param startId argument -> not used
     * @return START_NOT_STICKY
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        /**
         * Register receiver to listen for server responses
         */
        receiver.setListener(this)
        // The receiver is registered before the server is called, so a response that arrives
        // quickly is not missed.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(receiver, IntentFilter("broadcast_server_response"))

        /** Setup local realm reference */
        realm = realm ?: RealmUtils.getRealmInstance()

        /** If the room is valid, call the server  */
        if (room.isValid) {
            // Only element 0 of the validator result is read, as a Boolean success flag.
            callServer()
        } else {
            /**
             * Otherwise, kill the service
             */
            exitOps()
        }

        // Not restarted after the process is killed: the companion room is lost with the process.
        return START_NOT_STICKY
    }

    override fun handleMessage(operationId: Int, responseObject: JSONArray) {

        /**
         * Fetch the response code to verify if it is
         * that expected
         */
        when (operationId) {
            // Responses for any other operation ID are ignored, and the service keeps listening.
            1900 -> {

                /** Fetch the response and manage it */
                val jsonContent: JSONObject? = responseObject.optJSONObject(0)

                /** Save data onto the realm database */
                if (jsonContent != null && RealmUtils.isValid(realm)) {
                    // Replaces the shared companion room, so the save below and any later error
                    // log use the server's copy rather than the one the service was started with.
                    room = ChatRoom.getRoom(jsonContent)

                    /** Extract the owner ID */
                    room.ownerID = room.participantIDs[0]

                    /** Save the restored room */
                    realm!!.executeTransaction(SaveRoomTransaction)
                }

                /** end service job */
                exitOps()

            }
            else -> {}
        }

    }

    override fun handleError(operationId: Int, errorCode: Int) {

        /**
         * Fetch the response code to verify if it is
         * that expected
         */
        when (operationId) {
            // On error nothing is saved and the service stops.
            1900 -> {
                Logger.log(logTag, "Impossible initialize ChatRoom-${room.chatRoomID} at the moment")
                exitOps()
            }
            else -> {}
        }

    }

    /**
     * This method ends the operations of this service:
     *
     * Firstly, this service receiver will be unregistered from listening
     * for server responses.
     *
     * Then, if [stop] is true, the service is stopped.
     */
    private fun exitOps(stop: Boolean = true) {

        /** remove this receiver from server listening events */
        try {
            // Unregistering can happen twice, once from a response or a failed validation and
            // again from onDestroy, and the second call throws IllegalArgumentException, which is
            // only logged.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            Logger.log(logTag, e.message)
        }

        /** stop service job */
        if (stop) stopSelf()

    }

}
