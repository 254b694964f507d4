package rs.fensaria.highlanders_app.activities_and_fragments.activities_chat

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import app.adapters.ContactAdapter
import io.realm.RealmList
import org.json.JSONArray
import rs.fensaria.highlanders_app.base.HLApp
import rs.fensaria.highlanders_app.models.HLUserGeneric
import rs.fensaria.highlanders_app.models.chat.ChatRoom
import rs.fensaria.highlanders_app.models.enums.SearchTypeEnum
import rs.fensaria.highlanders_app.services.HandleChatCreationService
import rs.fensaria.highlanders_app.utility.image.DataUpdateListener
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder
import rs.fensaria.highlanders_app.websocket_connection.SocketManager
import us.highlanders.app.R
import java.util.UUID

/**
 * The chats page of Home, also shown by the chat host: the rooms of the user, and above them a
 * search of the inner circle (4000) to start a chat with someone new. Choosing a person has
 * [HandleChatCreationService] create the room (1900); the room of the reply is then opened.
 */
class ChatCreationFragment : ChatRoomsFragment(), DataUpdateListener, ContactAdapter.ItemClickListener {

    companion object {

        val TAG: String = ChatCreationFragment::class.java.simpleName

        @JvmStatic
        fun newInstance() = ChatCreationFragment()
    }

    /**
     * usersAdapter holds this same list, so results are filled in place rather than replaced.
     */
    private val users = mutableListOf<Any>()
    private val usersAdapter = ContactAdapter(users, this)

    /**
     * The person whose room is being created.
     */
    private var chosenUser: HLUserGeneric? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // The base layout hides the search box; this page shows it again after super has run.
        view?.findViewById<View>(R.id.search_box)?.visibility = View.VISIBLE
        view?.findViewById<EditText>(R.id.search_field)?.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {
                // Every edit sends a new search. A null text counts as blank.
                onSearchQuery(s?.toString() ?: "")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        return view
    }

    /**
     * A blank query shows the rooms again; any other searches the inner circle.
     */
    private fun onSearchQuery(query: String) {
        // A blank query brings back the rooms list and its own empty message.
        if (query.isBlank()) {
            listView?.adapter = roomsAdapter
            noResultView?.setText(R.string.chats_empty)
            noResultView?.visibility = if (roomsAdapter.itemCount == 0) View.VISIBLE else View.GONE
        } else {
            listView?.adapter = usersAdapter
            SocketManager.getInstance(HLApp.getInstance()).sendMessage(this, context,
                    MessageBuilder.search(currentUser.userId, SearchTypeEnum.INNER_CIRCLE, query.trim(), 1))
        }
    }

    override fun onServerResponse(actionCode: Int, response: JSONArray?) {
        super.onServerResponse(actionCode, response)

        when (actionCode) {
            // Results that arrive after the query went blank are dropped, since the rooms list is
            // showing.
            4000 -> if (listView?.adapter == usersAdapter) {
                users.clear()
                response?.let {
                    for (i in 0 until it.length())
                        // Entries that are not JSON objects are skipped.
                        it.optJSONObject(i)?.let { json -> users.add(HLUserGeneric().deserializeToClass(json)) }
                }
                usersAdapter.notifyDataSetChanged()
                noResultView?.setText(R.string.no_search_result)
                noResultView?.visibility = if (users.isEmpty()) View.VISIBLE else View.GONE
            }
            // The room made for the chosen person, or the one they already share.
            1900 -> {
                val chatRoomId = response?.optJSONObject(0)?.optString("chatRoomID")
                val user = chosenUser
                // The reply is ignored without a room id or a chosen person. Clearing chosenUser
                // keeps a later 1900 from opening the room again.
                if (!chatRoomId.isNullOrBlank() && user != null) {
                    chosenUser = null
                    openRoom(chatRoomId, user.completeName, user.avatarURL)
                }
            }
        }
    }

    override fun onSelected(item: Any?) {
        // Items that are not users do nothing.
        val user = item as? HLUserGeneric ?: return

        chosenUser = user
        // The room reaches the service through its static field, which is set before the service
        // starts.
        HandleChatCreationService.room = ChatRoom().also {
            // A fresh id for the new room. The reply's chatRoomID, not this one, is the room that
            // gets opened.
            it.chatRoomID = UUID.randomUUID().toString()
            it.ownerID = currentUser.userId
            // The creator comes first: the service takes participantIDs[0] as the owner.
            it.participantIDs = RealmList<String>().apply { add(currentUser.userId); add(user.id) }
        }
        // Without a context, no room is created.
        context?.let { it.startService(Intent(it, HandleChatCreationService::class.java)) }
    }

    override fun onDataUpdated() {
        // Stored data changed, so the rooms list is asked for again.
        fetchRooms()
    }
}
