package rs.fensaria.highlanders_app.utility.image

import android.content.Context

/**
 * Texts of the chat: the text of a web-link message without its link, and the texts of the
 * messages shown while the chat screen runs (start..stop).
 */
class ChatTextHelper private constructor() {

    private var started = false
    private val shownTexts = mutableMapOf<String, String?>()

    fun start() {
        started = true
    }

    fun stop() {
        started = false
        shownTexts.clear()
    }

    fun setText(text: String?, messageId: String?) {
        if (started && messageId != null) {
            // Texts are kept only between start() and stop(), and stop() clears them.
            shownTexts[messageId] = text
        }
    }

    companion object {
        /**
         * One shared instance; getInstance ignores its context.
         */
        private val instance = ChatTextHelper()

        @JvmStatic
        fun getInstance(context: Context) = instance

        /**
         * The message text without the link shown above it; null for no text.
         */
        @JvmStatic
        fun getLinkText(link: String?, text: String?): CharSequence? {
            if (text.isNullOrBlank()) return null
            return if (link.isNullOrBlank()) text else text.replace(link, "").trim()
        }
    }
}
