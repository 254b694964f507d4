/*
 * Swaps the message bar between the send button and the action buttons as the draft fills or
 * empties. It tells the fragment when typing starts or stops. The fragment's isTyping flag makes
 * sure UPDATE_ACTIVITY goes out only on a state change, not on every keystroke.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_chat

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.emoji.widget.EmojiAppCompatEditText
import us.highlanders.app.R

class TypingTextWatcher(private val editText: EmojiAppCompatEditText,
                        private val fragment: ChatMessagesFragment
) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {

        // A null Editable falls to the else branch and counts as typing. For example, typing "hi"
        // sends one update on the first character, and deleting back to empty sends one more.
        if (s != null && s.isEmpty()) {

            fragment.requireView().findViewById<TextView>(R.id.btnSend)!!.visibility = View.GONE
            fragment.requireView().findViewById<LinearLayout>(R.id.containerActionsButtons)!!.visibility = View.VISIBLE

            if (fragment.isTyping) {

                fragment.isTyping = false
                fragment.sendAction(ChatMessagesFragment.ChatAction.UPDATE_ACTIVITY)
            }
        } else {

            fragment.requireView().findViewById<LinearLayout>(R.id.containerActionsButtons)!!.visibility = View.GONE
            fragment.requireView().findViewById<TextView>(R.id.btnSend)!!.visibility = View.VISIBLE

            if (!fragment.isTyping) {

                fragment.isTyping = true
                // Only the start-typing update carries the typing label; the stop update sends no
                // text.
                fragment.sendAction(ChatMessagesFragment.ChatAction.UPDATE_ACTIVITY, text = editText.context.getString(R.string.chat_activity_typing))
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        //do nothing
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
