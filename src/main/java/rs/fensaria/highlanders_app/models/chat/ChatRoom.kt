package rs.fensaria.highlanders_app.models.chat

import com.google.gson.Gson
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import org.json.JSONObject

/**
 * A chat between the owner (the signed-in user) and the other participants.
 */
open class ChatRoom : RealmObject() {

    /**
     * Realm primary key, so a room id is stored only once.
     */
    @PrimaryKey
    var chatRoomID: String? = null
    var ownerID: String? = null
    var participantIDs: RealmList<String> = RealmList()
    /** Messages the owner has not read yet. */
    var toRead: Int = 0

    companion object {

        fun getRoom(json: JSONObject): ChatRoom = Gson().fromJson(json.toString(), ChatRoom::class.java)

        /**
         * @param realm the realm to look in; null opens one for the call
         */
        fun areThereUnreadMessages(realm: Realm?, userId: String?): Boolean {
            // A realm opened here is closed in finally. A realm passed in is left open for the
            // caller.
            val db = realm ?: Realm.getDefaultInstance()
            try {
                // Only rooms owned by userId count, and a single room with toRead above zero is
                // enough.
                return db.where(ChatRoom::class.java).equalTo("ownerID", userId).findAll().any { it.toRead > 0 }
            } finally {
                if (realm == null) db.close()
            }
        }
    }
}
