/*
 * Realm transaction that writes a sent time onto the ChatMessage held as the second element of the
 * pair; the same time is stored as both a unix timestamp and a Date.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_chat

import kotlin.Pair
import io.realm.Realm
import java.util.Date
import rs.fensaria.highlanders_app.models.chat.ChatMessage

class SetSentTimeTransaction(private val messageRef: Pair<*, *>,
                             private val sentTime: Long?
): Realm.Transaction {

    override fun execute(realm: Realm?) {
        //realm set sent time
        val message = messageRef.second as ChatMessage?

        message?.unixtimestamp = sentTime
        // A safe-call assignment skips its right side when message is null, so a null second
        // element writes nothing and never evaluates Date.
        message?.sentDateObj = Date(sentTime!!)
    }

}
