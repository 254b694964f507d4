package rs.fensaria.highlanders_app.activities_and_fragments.activities_chat

import io.realm.Realm
import org.json.JSONArray
import rs.fensaria.highlanders_app.models.chat.ChatMessage

class SaveMessagesTransaction(private val messages: JSONArray): Realm.Transaction {

    /**
     * Empty or non-object entries are skipped; each remaining message is built by getMessage and
     * handed to copyToRealmOrUpdate.
     */
    override fun execute(realm: Realm?) {

        for (i in 0 until messages.length()) {

            messages.optJSONObject(i)?.let { obj ->

                if (obj.length() > 0) realm?.copyToRealmOrUpdate(ChatMessage.getMessage(obj))
            }
        }
    }

}
