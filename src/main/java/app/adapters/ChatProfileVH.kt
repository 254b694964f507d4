/*
 * Binds the avatar and footer for one side of the conversation after the base binding has set
 * currentMessage. The incoming or outgoing group is shown and the other one made invisible. That
 * side's ImageView gets the participant's avatar for incoming messages or the current user's
 * avatar for outgoing ones, and that side's footer gets getInfoText. Both playback hooks do
 * nothing here.
 */
package app.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import rs.fensaria.highlanders_app.activities_and_fragments.activities_chat.ChatMessagesFragment
import rs.fensaria.highlanders_app.models.chat.ChatMessage
import rs.fensaria.highlanders_app.utility.image.ImageLoader
import us.highlanders.app.R

/**
 * Row showing an avatar and info footer, with separate incoming and outgoing view groups; the
 * base of the media rows (photo, video, audio, location, web link).
 */
open class ChatProfileVH(
        itemView: View,
        fragment: ChatMessagesFragment
) : ChatMessageVH(itemView, fragment), View.OnClickListener {
    /**
     * One avatar, footer and group per side; setMessage decides which set is used on each bind.
     */
    private val incomingGroup: Group? = itemView.findViewById(R.id.groupIncoming)
    private val outgoingGroup: Group? = itemView.findViewById(R.id.groupOutgoing)
    private val incomingInfoFooter: TextView? = itemView.findViewById(R.id.infoFooterIncoming)
    private val outgoingInfoFooter: TextView? = itemView.findViewById(R.id.infoFooterOutgoing)
    private val incomingProfile: ImageView? = itemView.findViewById(R.id.profileIncoming)
    private val outgoingProfile: ImageView? = itemView.findViewById(R.id.profileOutgoing)

    override fun setMessage(messages: MutableList<ChatMessage>, position: Int) {
        super.setMessage(messages, position)

        // Computed the same way as isIncoming; a null message or any other direction takes the
        // outgoing branch.
        val direction = currentMessage?.getDirectionType(fragment.currentUser.userId)
        if (direction == ChatMessage.DirectionType.INCOMING) {
            incomingGroup?.visibility = View.VISIBLE
            // INVISIBLE rather than GONE keeps the hidden side's views taking up layout space.
            outgoingGroup?.visibility = View.INVISIBLE
        } else {
            outgoingGroup?.visibility = View.VISIBLE
            incomingGroup?.visibility = View.INVISIBLE
        }

        // The Triple is destructured into the avatar URL, the target ImageView and the footer view
        // for the chosen side.
        val (imageUrl, imageView, infoFooterTextView) =
                if (direction == ChatMessage.DirectionType.INCOMING)
                    Triple(fragment.getParticipantAvatarURL(), incomingProfile, incomingInfoFooter)
                else
                    Triple(fragment.currentUser.userAvatarURL, outgoingProfile, outgoingInfoFooter)

        ImageLoader.loadImage(itemView.context, imageUrl, imageView)
        infoFooterTextView?.text = getInfoText(currentMessage)
    }

    override fun onClick(view: View?) {
        super.onClick(view)
    }
    
    /**
     * Does nothing by default; fromStart defaults to false for overriding rows.
     */
    open fun preparePlayerAndStart(fromStart: Boolean = false) {}

    /**
     * Empty hook that playing rows override to reset their views for playback.
     */
    open fun resetViews(willBeReused: Boolean) {}
}
