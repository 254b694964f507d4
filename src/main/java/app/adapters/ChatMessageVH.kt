/*
 * Base RecyclerView holder for chat rows. setMessage binds one list position, recording the
 * current and next message, the position and the direction, then sets padding and the date header;
 * subclasses call it first and then read those fields. The holder is its own row click listener: a
 * tap notifies the fragment and resends a message in error, raising callingSendMessageInError
 * until a later bind sees that message no longer in error. getInfoText builds the footer text that
 * subclasses show.
 */
package app.adapters

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import rs.fensaria.highlanders_app.activities_and_fragments.activities_chat.ChatMessagesFragment
import rs.fensaria.highlanders_app.models.chat.ChatMessage
import rs.fensaria.highlanders_app.utility.DateUtils
import rs.fensaria.highlanders_app.utility.Utils
import us.highlanders.app.R
import java.util.Date

open class ChatMessageVH(
        itemView: View,
        internal val fragment: ChatMessagesFragment
) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

    val context: Context by lazy { itemView.context }

    /**
     * Set when a tap resends an errored message; setMessage clears it once the bound message is
     * present and not in error.
     */
    var callingSendMessageInError = false

    /**
     * Layouts without a dateHeader view leave this null, and the header text and visibility steps
     * then have no effect.
     */
    private var dateHeader: TextView? = itemView.findViewById(R.id.dateHeader)

    /**
     * Null when the view's context is not an Activity.
     */
    internal val activity: Activity?
        get() = context as? Activity?

    var currentMessage: ChatMessage? = null
    /**
     * The item at position + 1, or null for the last item; the date header compares against it.
     */
    var nextMessage: ChatMessage? = null
    var currentPosition = 0
    var isIncoming = false

    init {
        itemView.setOnClickListener(this)
    }

    open fun setMessage(messages: MutableList<ChatMessage>, position: Int) {
        currentMessage = messages[position]
        currentPosition = position

        // A null currentMessage makes this false, so such a row is treated as outgoing.
        isIncoming = (currentMessage?.getDirectionType(fragment.currentUser.userId) == ChatMessage.DirectionType.INCOMING)

        // The elvis default true counts a missing message as still in error, so the flag is
        // cleared only for a present message whose isError is false.
        if (callingSendMessageInError && !(currentMessage?.isError ?: true)) {
            callingSendMessageInError = false
        }

        // The last index gets the larger activity_margin top padding and every other row gets
        // activity_margin_md; in a list of 5, only position 4 gets the larger one.
        val marginTop = if (position == messages.size - 1) {
            context.resources.getDimensionPixelSize(R.dimen.activity_margin)
        } else {
            context.resources.getDimensionPixelSize(R.dimen.activity_margin_md)
        }

        // Bottom padding is activity_margin_md for every row.
        itemView.setPadding(0, marginTop, 0, context.resources.getDimensionPixelSize(R.dimen.activity_margin_md))

        nextMessage = if (messages.size > position + 1) messages[position + 1] else null
        val prev = if (position > 0) messages[position - 1] else null

        dateHeader?.text = Utils.formatDateWithTime(fragment.context,
                currentMessage?.getCreationDateObj(), "EEE, dd MMM", true)
        // The header is visible whenever the message's date differs from the next message's. On
        // the same date it is GONE for info and document rows, INVISIBLE for profile rows so the
        // space is kept, and VISIBLE for the rest. A null currentMessage also yields VISIBLE.
        dateHeader?.visibility = dateHeader?.let { dateHeader ->
            currentMessage?.let { currentMessage ->
                if (!currentMessage.isSameDateAs(nextMessage)) View.VISIBLE else {
                    if (this is MessageInfoViewHolder || this is ChatDocumentVH) {
                        // On date header above info should be gone
                        View.GONE
                    } else if (this is ChatProfileVH) {
                        // On date header above profile should be hidden
                        View.INVISIBLE
                    } else {
                        // On date header above all other messages should be visible
                        View.VISIBLE
                    }
                }
            } ?: View.VISIBLE
        } ?: View.VISIBLE
    }

    /**
     * The fragment is told about every tap, before any resend.
     */
    override fun onClick(view: View?) {
        fragment.onMessageClicked(currentPosition)
        currentMessage?.let { message ->
            if (message.isError) {
                // An errored message is sent again with the NEW_MESSAGE action.
                fragment.sendAction(ChatMessagesFragment.ChatAction.NEW_MESSAGE, currentMessage)
                callingSendMessageInError = true
            }
        }
    }

    /**
     * Incoming rows show the creation date. Outgoing rows show their status text, and READ and
     * OPENED also pass ", " plus the read or opened date into the string format. A null or
     * unlisted status gives an empty string.
     */
    internal fun getInfoText(messageItem: ChatMessage?) = when (isIncoming) {
        true -> getFormattedDateForMessages(messageItem?.getCreationDateObj())
        else -> when (messageItem?.getStatusEnum()) {
            ChatMessage.Status.READ -> context.getString(R.string.chat_message_status_read,
                    ", " + getFormattedDateForMessages(messageItem.getReadDateObj()))
            ChatMessage.Status.OPENED -> context.getString(R.string.chat_message_status_opened,
                    ", " + getFormattedDateForMessages(messageItem.getOpenedDateObj()))
            ChatMessage.Status.DELIVERED -> context.getString(R.string.chat_message_status_delivered)
            ChatMessage.Status.SENDING -> context.getString(R.string.chat_message_status_sending)
            ChatMessage.Status.ERROR -> context.getString(R.string.chat_message_status_error)
            ChatMessage.Status.SENT -> context.getString(R.string.chat_message_status_sent)
            else -> ""
        }
    }

    /**
     * A date that is today shows only the time. Any other date, including null, goes through
     * formatDateWithTime with the pattern "EEE, dd MMM".
     */
    private fun getFormattedDateForMessages(date: Date?) = when {
        date?.let { DateUtils.isToday(it) } == true -> Utils.formatTime(fragment.context, date)
        else -> Utils.formatDateWithTime(fragment.context, date, "EEE, dd MMM", true)
    }
}
