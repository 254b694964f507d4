package rs.fensaria.highlanders_app.websocket_connection

import rs.fensaria.highlanders_app.base.HLApp
import rs.fensaria.highlanders_app.models.chat.ChatRoom

/**
 * Sends the chat requests made without a screen: the creation of a room and the chat events. The
 * replies come as broadcasts, like those of every request.
 */
object ChatRoomValidator {

    /**
     * DOC_OPENED is the only event; its name goes out as the "type" of request 1901.
     */
    enum class EventType { DOC_OPENED }

    /**
     * Sends the creation of the room (request 1900) when the room has an id.
     *
     * @return [0] true when the request was sent
     */
    fun sendRoomCreation(room: ChatRoom): Array<Any?>? {
        // A null or blank id returns [false] without sending anything. The returned array is never
        // null here.
        if (room.chatRoomID.isNullOrBlank()) return arrayOf(false)

        val app = HLApp.getInstance()
        // No listener is passed, so the reply comes only as a broadcast.
        SocketManager.getInstance(app).sendMessage(null, app, MessageBuilder.buildInitializeChatRoomRequest(room))
        return arrayOf(true)
    }

    /**
     * Tells the server of an event on a message of the room.
     */
    fun sendEvent(type: EventType, userId: String?, chatRoomId: String, messageID: String?) {
        val app = HLApp.getInstance()
        // A null messageID or userId is left out of the request. A JSONException from the builder
        // reaches the caller, because Kotlin does not force it to be caught.
        SocketManager.getInstance(app).sendMessage(null, app, MessageBuilder.buildChatEventRequest(type, userId, chatRoomId, messageID))
    }
}
