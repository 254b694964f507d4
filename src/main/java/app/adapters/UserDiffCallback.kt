/*
 * DiffUtil callback for user lists: items match by equals, and contents match when avatar, name
 * and chat, audio call and video call permissions are all equal.
 */
package app.adapters

import androidx.recyclerview.widget.DiffUtil
import rs.fensaria.highlanders_app.models.HLUserGeneric

internal class UserDiffCallback : DiffUtil.ItemCallback<HLUserGeneric>() {
    /**
     * Identity depends wholly on how HLUserGeneric implements equals.
     */
    override fun areItemsTheSame(oldItem: HLUserGeneric, newItem: HLUserGeneric): Boolean {
        return oldItem == newItem
    }

    /**
     * Changes to any field outside these five do not count as a content change, so the row is not
     * rebound for them.
     */
    override fun areContentsTheSame(oldItem: HLUserGeneric, newItem: HLUserGeneric): Boolean {
        return oldItem.avatarURL == newItem.avatarURL &&
                oldItem.completeName == newItem.completeName &&
                oldItem.canChat() == newItem.canChat() &&
                oldItem.canAudiocall() == newItem.canAudiocall() &&
                oldItem.canVideocall() == newItem.canVideocall()
    }
}
