package rs.fensaria.highlanders_app.models.chat

import com.google.gson.Gson
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import org.json.JSONObject
import rs.fensaria.highlanders_app.models.HLWebLink
import java.util.Calendar
import java.util.Date

/**
 * A chat message, as the server sends it and Realm stores it. Dates are milliseconds since the
 * epoch; a message without a media type is a text message.
 */
open class ChatMessage : RealmObject() {

    enum class DirectionType { INCOMING, OUTGOING }

    /** Delivery states, by the value the server sends. */
    enum class Status(val value: Int) {
        /**
         * These numbers must match the server's values. getStatusEnum reads any other number as
         * SENDING.
         */
        ERROR(-1), SENDING(0), SENT(1), DELIVERED(2), READ(3), OPENED(4)
    }

    @PrimaryKey
    var messageID: String? = null
    var chatRoomID: String? = null
    var senderID: String? = null
    var recipientID: String? = null
    var text: String? = null
    /** "photo", "video", "audio" or "document", as MediaType values. */
    var messageType: String? = null
    var mediaURL: String? = null
    var videoThumbnail: String? = null
    var sharedDocumentFileName: String? = null
    /** "lat;lng" */
    private var location: String? = null
    var webLink: HLWebLink? = null
    /**
     * New messages start as SENDING. handleUnsentMessages turns any message still in that state
     * into ERROR.
     */
    var status: Int = Status.SENDING.value
    var creationDate: Long? = null
    var readDate: Long? = null
    var openedDate: Long? = null
    /** The time the server took the message. */
    var unixtimestamp: Long? = null
    var sentDateObj: Date? = null

    val isError: Boolean
        get() = getStatusEnum() == Status.ERROR

    val isOpened: Boolean
        get() = openedDate != null

    fun getLocation(): String? = location

    /**
     * A blank location string counts as no location.
     */
    fun hasLocation() = !location.isNullOrBlank()

    fun hasDocument() = messageType == "document"

    fun hasWebLink() = webLink != null

    fun hasPicture() = messageType == "photo"

    fun hasVideo() = messageType == "video"

    fun hasAudio() = messageType == "audio"

    /**
     * A null senderID together with a null userId also gives OUTGOING.
     */
    fun getDirectionType(userId: String?) = if (senderID == userId) DirectionType.OUTGOING else DirectionType.INCOMING

    fun getStatusEnum() = Status.values().firstOrNull { it.value == status } ?: Status.SENDING

    fun getCreationDateObj() = creationDate?.let { Date(it) }

    fun getReadDateObj() = readDate?.let { Date(it) }

    fun getOpenedDateObj() = openedDate?.let { Date(it) }

    /**
     * @return whether both messages were created on the same day
     */
    fun isSameDateAs(other: ChatMessage?): Boolean {
        // A missing creation date on either message gives false.
        val date = getCreationDateObj() ?: return false
        val otherDate = other?.getCreationDateObj() ?: return false
        // Days are taken in the device's default time zone. For example, messages at 23:50 and
        // 00:10 fall on different days.
        val day = Calendar.getInstance().apply { time = date }
        val otherDay = Calendar.getInstance().apply { time = otherDate }
        return day.get(Calendar.YEAR) == otherDay.get(Calendar.YEAR) &&
                day.get(Calendar.DAY_OF_YEAR) == otherDay.get(Calendar.DAY_OF_YEAR)
    }

    companion object {

        fun getMessage(json: JSONObject): ChatMessage = Gson().fromJson(json.toString(), ChatMessage::class.java)

        /**
         * Messages still sending (none is, when this runs) failed: they become errors.
         *
         * @return whether any message is unsent
         */
        fun handleUnsentMessages(realm: Realm?): Boolean {
            // Without a realm there is nothing to check, and the method reports no unsent
            // messages.
            realm ?: return false
            // Every message still SENDING is marked as ERROR within a single transaction.
            realm.executeTransaction { r ->
                r.where(ChatMessage::class.java).equalTo("status", Status.SENDING.value).findAll()
                        .forEach { it.status = Status.ERROR.value }
            }
            // The count runs after the commit, so it includes earlier errors as well as the
            // messages just marked.
            return realm.where(ChatMessage::class.java).equalTo("status", Status.ERROR.value).count() > 0
        }
    }
}
