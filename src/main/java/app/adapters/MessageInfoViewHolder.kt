/*
 * Binds an informational chat message row. After the base setMessage runs, it makes the footer
 * visible with text from getInfoText and shows the message text. It then passes the text and
 * message ID to ChatTextHelper when the fragment's context passes AppUtils.isContextValid.
 */
package app.adapters

import android.view.View
import android.widget.TextView
import rs.fensaria.highlanders_app.activities_and_fragments.activities_chat.ChatMessagesFragment
import rs.fensaria.highlanders_app.models.chat.ChatMessage
import rs.fensaria.highlanders_app.utility.AppUtils
import rs.fensaria.highlanders_app.utility.image.ChatTextHelper
import us.highlanders.app.R

class MessageInfoViewHolder(itemView: View, fragment: ChatMessagesFragment) :
    ChatMessageVH(itemView, fragment) {

    /**
     * Nullable so a layout without these ids leaves the views null, and every later use goes
     * through safe calls.
     */
    private var infoFooterView: TextView?
    private var messageView: TextView?

    init {
        infoFooterView = itemView.findViewById(R.id.infoFooter)
        messageView = itemView.findViewById(R.id.message)
    }

    override fun setMessage(messages: MutableList<ChatMessage>, position: Int) {
        super.setMessage(messages, position)

        infoFooterView?.visibility = View.VISIBLE
        infoFooterView?.text = getInfoText(currentMessage)

        messageView?.text = currentMessage?.text

        // Only hand the message to the text helper while the fragment still has a usable context
        if (AppUtils.isContextValid(fragment.context)) {
            ChatTextHelper.getInstance(fragment.context!!).setText(currentMessage?.text, currentMessage?.messageID)
        }
    }

    /**
     * Returns the same view that setMessage fills, which may be null.
     */
    fun getMessageView(): TextView? {
        return messageView
    }

}
