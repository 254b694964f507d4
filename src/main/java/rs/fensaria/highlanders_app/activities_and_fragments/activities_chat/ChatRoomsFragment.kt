package rs.fensaria.highlanders_app.activities_and_fragments.activities_chat

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONArray
import org.json.JSONObject
import rs.fensaria.highlanders_app.base.BaseFragment
import rs.fensaria.highlanders_app.base.HLApp
import rs.fensaria.highlanders_app.models.HLUserGeneric
import rs.fensaria.highlanders_app.models.chat.ChatRoom
import rs.fensaria.highlanders_app.utility.AppUtils
import rs.fensaria.highlanders_app.utility.image.ImageLoader
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver
import rs.fensaria.highlanders_app.websocket_connection.SocketManager
import us.highlanders.app.R

/**
 * The chats of the user: one row per room with the other participant and the count of unread
 * messages. The list comes from the server (1902) when the page shows, on a pull, and whenever a
 * message arrives; the rooms are also kept in Realm, where Home reads its unread dot.
 */
open class ChatRoomsFragment : BaseFragment() {

    companion object {

        val TAG: String = ChatRoomsFragment::class.java.simpleName

        @JvmStatic
        fun newInstance() = ChatRoomsFragment()
    }

    /**
     * Each room is paired with its other participant. The whole list is rebuilt on every 1902
     * reply.
     */
    private val rooms = mutableListOf<Pair<ChatRoom, HLUserGeneric>>()
    /**
     * Protected so subclasses can switch the list between rooms and their own results.
     */
    protected val roomsAdapter = RoomsAdapter()
    protected var listView: RecyclerView? = null
    protected var noResultView: TextView? = null
    private var swipeRefresh: SwipeRefreshLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This page has its own receiver, so server replies reach it.
        serverMessageReceiver = ServerMessageReceiver()
        serverMessageReceiver.setListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_generic_list, container, false)

        view.findViewById<TextView>(R.id.toolbar_title)!!.setText(R.string.chats_title)
        ImageLoader.loadAvatar(view.context, currentUser?.avatarURL, view.findViewById<ImageView>(R.id.profile_picture)!!)
        // Only the chat host has a page to go back from; Home's tab has not.
        view.findViewById<View>(R.id.back_arrow)!!.let {
            it.visibility = if (activity is ChatActivity) View.VISIBLE else View.GONE
            it.setOnClickListener { activity?.onBackPressed() }
        }
        // Hidden here. ChatCreationFragment shows it again after this runs.
        view.findViewById<View>(R.id.search_box)!!.visibility = View.GONE

        // A pull asks for the rooms again. The spinner stops on the reply, an error, or a failure.
        swipeRefresh = AppUtils.setupSwipeRefresh(view) { fetchRooms() }
        noResultView = view.findViewById(R.id.no_result)
        noResultView?.setText(R.string.chats_empty)
        listView = view.findViewById<RecyclerView>(R.id.generic_rv)!!.also {
            it.layoutManager = LinearLayoutManager(view.context)
            it.adapter = roomsAdapter
        }

        return view
    }

    override fun onResume() {
        super.onResume()

        // The rooms are asked for again every time the page shows.
        fetchRooms()
    }

    protected fun fetchRooms() {
        SocketManager.getInstance(HLApp.getInstance()).sendMessage(this, context,
                MessageBuilder.buildGetChatRoomsRequest(currentUser.userId))
    }

    /**
     * Opens the conversation: in the chat host as its next page, elsewhere in a new chat host. Its
     * messages are fetched, since this device may not have them yet.
     */
    protected fun openRoom(chatRoomId: String, participantName: String?, participantAvatar: String?) {
        val host = activity
        if (host is ChatActivityListener)
            // Messages are fetched, and leaving them returns to this list rather than closing the
            // host.
            host.showChatMessagesFragment(chatRoomId, participantName, participantAvatar, true, false)
        else
            ChatActivity.startChatMessages(requireContext(), chatRoomId, participantName, participantAvatar, true)
    }

    override fun onServerResponse(actionCode: Int, response: JSONArray?) {
        when (actionCode) {
            1902 -> {
                // The spinner stops even when the reply carries no data. The list is then left as
                // it was.
                AppUtils.setRefreshing(swipeRefresh, false)
                response?.let { showRooms(it) }
            }
            // A message was sent or arrived: the rooms and their unread counts changed.
            1904 -> fetchRooms()
        }
    }

    override fun onServerError(actionCode: Int, errorCode: Int) {
        // Only the rooms request owns the spinner.
        if (actionCode == 1902) AppUtils.setRefreshing(swipeRefresh, false)
    }

    override fun onRequestFailed(actionCode: Int) {
        if (actionCode == 1902) AppUtils.setRefreshing(swipeRefresh, false)
    }

    /**
     * Each room of the reply comes with its other participant under "participant".
     */
    private fun showRooms(response: JSONArray) {
        rooms.clear()
        for (i in 0 until response.length()) {
            // Entries that are not JSON objects are skipped.
            val json = response.optJSONObject(i) ?: continue
            // Every room is stored with the current user as owner, whatever the reply says.
            val room = ChatRoom.getRoom(json).also { it.ownerID = currentUser.userId }
            // A room without "participant" still gets a row, built from an empty user.
            rooms.add(Pair(room, HLUserGeneric().deserializeToClass(json.optJSONObject("participant") ?: JSONObject())))
        }

        // Rooms are added or updated. Rooms missing from the reply stay in Realm.
        realm.executeTransaction { r -> rooms.forEach { r.copyToRealmOrUpdate(it.first) } }

        roomsAdapter.notifyDataSetChanged()
        // While a subclass shows its own results, those results own the empty message.
        if (listView?.adapter == roomsAdapter)
            noResultView?.visibility = if (rooms.isEmpty()) View.VISIBLE else View.GONE
    }

    protected inner class RoomsAdapter : RecyclerView.Adapter<RoomHolder>() {

        override fun getItemCount() = rooms.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                RoomHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_chat_room, parent, false))

        override fun onBindViewHolder(holder: RoomHolder, position: Int) = holder.bind(rooms[position])
    }

    protected inner class RoomHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The row layout must have all three views, or the holder throws.
         */
        private val picture: ImageView = itemView.findViewById(R.id.profile_picture)!!
        private val name: TextView = itemView.findViewById(R.id.name)!!
        private val unreadCount: TextView = itemView.findViewById(R.id.unread_count)!!

        fun bind(item: Pair<ChatRoom, HLUserGeneric>) {
            val (room, participant) = item

            ImageLoader.loadAvatar(itemView.context, participant.avatarURL, picture)
            name.text = participant.completeName

            // An unread room shows its count and its name in bold.
            val unread = room.toRead > 0
            // The count is always set, but it shows only when above zero.
            unreadCount.text = room.toRead.toString()
            unreadCount.visibility = if (unread) View.VISIBLE else View.GONE
            name.setTypeface(null, if (unread) Typeface.BOLD else Typeface.NORMAL)

            itemView.setOnClickListener {
                // A room without an id does nothing on tap.
                room.chatRoomID?.let { openRoom(it, participant.completeName, participant.avatarURL) }
            }
        }
    }
}
