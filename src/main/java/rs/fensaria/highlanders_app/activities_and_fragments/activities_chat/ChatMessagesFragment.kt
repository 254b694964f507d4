package rs.fensaria.highlanders_app.activities_and_fragments.activities_chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.emoji.widget.EmojiAppCompatEditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ChatMessagesAdapter
import io.realm.Sort
import org.json.JSONArray
import rs.fensaria.highlanders_app.base.BaseFragment
import rs.fensaria.highlanders_app.base.HLApp
import rs.fensaria.highlanders_app.models.chat.ChatMessage
import rs.fensaria.highlanders_app.utility.AppUtils
import rs.fensaria.highlanders_app.utility.image.ImageLoader
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver
import rs.fensaria.highlanders_app.websocket_connection.SocketManager
import us.highlanders.app.R
import java.util.UUID

/**
 * One conversation: the messages of a room as Realm keeps them (newest at the bottom), the input
 * with its send button, and what the participant is doing ("typing…") under their name. Messages
 * go out through the server (1904), which passes them and the typing state (1905) on to the
 * participant.
 */
class ChatMessagesFragment : BaseFragment() {

    /**
     * What the user does in the room: a message (new, or a failed one again) or an activity.
     */
    enum class ChatAction { NEW_MESSAGE, UPDATE_ACTIVITY }

    companion object {

        val TAG: String = ChatMessagesFragment::class.java.simpleName

        @JvmStatic
        fun newInstance(chatRoomId: String, participantName: String?, participantAvatar: String?,
                        canFetchMessages: Boolean, finishActivity: Boolean) = ChatMessagesFragment().apply {
            arguments = Bundle().apply {
                putString("extra_param_1", chatRoomId)
                putString("extra_param_2", participantName)
                putString("extra_param_3", participantAvatar)
                putBoolean("extra_param_4", canFetchMessages)
                putBoolean("extra_param_5", finishActivity)
            }
        }
    }

    /**
     * Stays empty when the fragment has no arguments.
     */
    private var chatRoomId = ""
    private var participantName: String? = null
    private var participantAvatar: String? = null

    /**
     * Set when the room may have messages that this device has not stored yet: they are asked for
     * whenever the page shows.
     */
    private var canFetchMessages = false

    /**
     * Set when leaving the conversation closes the whole chat host.
     */
    private var finishActivity = false

    /**
     * Whether the participant was last told that the user is typing.
     */
    var isTyping = false

    private var adapter: ChatMessagesAdapter? = null
    private var activityText: TextView? = null
    private var messageInput: EmojiAppCompatEditText? = null
    private var typingWatcher: TypingTextWatcher? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            chatRoomId = it.getString("extra_param_1", "")
            participantName = it.getString("extra_param_2")
            participantAvatar = it.getString("extra_param_3")
            canFetchMessages = it.getBoolean("extra_param_4")
            finishActivity = it.getBoolean("extra_param_5")
        }

        // This page has its own receiver, so server replies reach this fragment.
        serverMessageReceiver = ServerMessageReceiver()
        serverMessageReceiver.setListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_chat_messages, container, false)

        view.findViewById<View>(R.id.back_arrow)!!.setOnClickListener {
            // Either the whole chat host closes or only this page does, as finishActivity says.
            if (finishActivity) activity?.finish() else activity?.onBackPressed()
        }
        view.findViewById<TextView>(R.id.toolbar_title)!!.text = participantName
        ImageLoader.loadAvatar(view.context, participantAvatar, view.findViewById<ImageView>(R.id.profile_picture)!!)
        activityText = view.findViewById(R.id.activity_text)

        // Newest first in a reversed list, so the newest message is at the bottom.
        val messages = realm.where(ChatMessage::class.java).equalTo("chatRoomID", chatRoomId)
                .sort("creationDate", Sort.DESCENDING).findAll()
        adapter = ChatMessagesAdapter(view.context, messages, this)
        view.findViewById<RecyclerView>(R.id.messages_rv)!!.let {
            // Reverse layout draws position 0, the newest message, at the bottom.
            it.layoutManager = LinearLayoutManager(view.context, RecyclerView.VERTICAL, true)
            it.adapter = adapter
        }

        messageInput = view.findViewById(R.id.message_input)
        view.findViewById<View>(R.id.btnSend)!!.setOnClickListener {
            val text = messageInput?.text?.toString()
            if (!text.isNullOrBlank()) {
                // Blank input sends nothing, and the sent text is trimmed.
                sendAction(ChatAction.NEW_MESSAGE, text = text.trim())
                // Clearing the input is itself a text change, so the typing watcher sees it.
                messageInput?.setText("")
            }
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The watcher reads the fragment's view, so it is added once the view exists.
        messageInput?.let { input ->
            typingWatcher = TypingTextWatcher(input, this).also { input.addTextChangedListener(it) }
        }
    }

    override fun onDestroyView() {
        // Removed here so the watcher does not outlive the view it reads.
        messageInput?.removeTextChangedListener(typingWatcher)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // Fetched on every resume, which also has the server count the messages as read.
        if (canFetchMessages) fetchMessages()
    }

    /**
     * Asks for the messages of the room (1903); the server counts them as read.
     */
    private fun fetchMessages() {
        SocketManager.getInstance(HLApp.getInstance()).sendMessage(this, context,
                MessageBuilder.buildGetChatMessagesRequest(currentUser.userId, chatRoomId))
    }

    /**
     * NEW_MESSAGE sends [message] again (one that failed), or else a new message of [text], which
     * is stored as SENDING until the server's copy replaces it. UPDATE_ACTIVITY tells the
     * participant what the user is doing: [text], or nothing.
     */
    fun sendAction(action: ChatAction, message: ChatMessage? = null, text: String? = null) {
        val request = when (action) {
            ChatAction.NEW_MESSAGE -> {
                val toSend = message ?: ChatMessage().also {
                    it.messageID = UUID.randomUUID().toString()
                    it.chatRoomID = chatRoomId
                    it.senderID = currentUser.userId
                    it.text = text
                    it.creationDate = System.currentTimeMillis()
                }
                // The status is set inside the transaction because a retried message may already
                // be a Realm-managed object. Realm only lets managed objects change within a
                // transaction.
                realm.executeTransaction { r ->
                    toSend.status = ChatMessage.Status.SENDING.value
                    r.copyToRealmOrUpdate(toSend)
                }
                // A message sent again takes the time of this try.
                if (message != null)
                    // The stored copy is looked up by id through the adapter. This needs the view,
                    // and with it the adapter, to exist.
                    realm.executeTransaction(SetSentTimeTransaction(adapter!!.getMessageByID(message.messageID!!), System.currentTimeMillis()))

                (activity as? ChatActivity)?.playSendTone()
                MessageBuilder.buildSendChatMessageRequest(toSend)
            }
            ChatAction.UPDATE_ACTIVITY -> MessageBuilder.buildChatActivityRequest(currentUser.userId, chatRoomId, text)
        }

        // Both kinds of request go out through the same socket call, with this fragment receiving
        // the reply.
        SocketManager.getInstance(HLApp.getInstance()).sendMessage(this, context, request)
    }

    override fun onServerResponse(actionCode: Int, response: JSONArray?) {
        // A reply without data changes nothing.
        response ?: return

        when (actionCode) {
            // Fetched messages are only saved. This does not trigger another fetch.
            1903 -> realm.executeTransaction(SaveMessagesTransaction(response))
            // The server's copy of a sent message, or a message pushed by someone else.
            1904 -> {
                realm.executeTransaction(SaveMessagesTransaction(response))

                // A message from the participant while the room is open is read at once: fetching
                // the room's messages tells the server so.
                val received = response.optJSONObject(0)
                // Messages for other rooms, and the user's own messages coming back, do not
                // trigger a fetch.
                if (received?.optString("chatRoomID") == chatRoomId && received.optString("senderID") != currentUser.userId)
                    fetchMessages()
            }
            // The participant's activity in this room; no text means none.
            1905 -> {
                val update = response.optJSONObject(0)
                // optString gives "" for a missing key, so an update without text hides the
                // activity line.
                if (update?.optString("chatRoomID") == chatRoomId && update.optString("userID") != currentUser.userId) {
                    val activity = update.optString("text")
                    activityText?.text = activity
                    activityText?.visibility = if (activity.isBlank()) View.GONE else View.VISIBLE
                }
            }
        }
    }

    override fun onServerError(actionCode: Int, errorCode: Int) {
        // A rejected send is handled like a failed one: the sending message is marked unsent.
        if (actionCode == 1904) ChatMessage.handleUnsentMessages(realm)
    }

    /**
     * A message that could not go out (no connection) is kept as unsent: its row offers to retry.
     */
    override fun onRequestFailed(actionCode: Int) {
        if (actionCode == 1904) ChatMessage.handleUnsentMessages(realm)
    }

    /**
     * Tapping any message only hides the keyboard.
     */
    fun onMessageClicked(position: Int) {
        AppUtils.hideKeyboard(messageInput)
    }

    /**
     * The host must implement ChatActivityListener, or the cast throws.
     */
    fun getChatListener() = activity as ChatActivityListener

    fun getParticipantAvatarURL() = participantAvatar

    /**
     * True only while the page is resumed and shown.
     */
    fun isFragmentVisible() = isResumed && isVisible
}
