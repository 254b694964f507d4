package rs.fensaria.highlanders_app.activities_and_fragments.activities_chat

/**
 * Lets child fragments ask the host to open a conversation, or to tell that a shared document
 * cannot be opened.
 */
interface ChatActivityListener {

    fun showChatMessagesFragment(chatRoomId: String, participantName: String?, participantAvatar: String?, canFetchMessages: Boolean, finishActivity: Boolean)

    fun onDocumentUnavailable()
}
