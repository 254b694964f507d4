/*
 * Renders a chat row for a shared document: after the base binding it shows the status or date
 * footer, uses the shared file name as the message text, and picks a type icon from the file's
 * extension. A tap runs the base click handling first. It then either tells the fragment's chat
 * listener the document is unavailable or opens it through Utils.openSharedDocument.
 */
package app.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import rs.fensaria.highlanders_app.activities_and_fragments.activities_chat.ChatMessagesFragment
import rs.fensaria.highlanders_app.models.chat.ChatMessage
import rs.fensaria.highlanders_app.utility.Utils
import rs.fensaria.highlanders_app.utility.image.ImageLoader
import us.highlanders.app.R

internal class ChatDocumentVH(
        itemView: View,
        fragment: ChatMessagesFragment
) : ChatMessageVH(itemView, fragment) {
    /**
     * The views are nullable and reached with ?., so a layout without one of them binds without
     * error and skips that view.
     */
    private val infoFooter: TextView? = itemView.findViewById(R.id.infoFooter)
    val messageText: TextView? = itemView.findViewById(R.id.message)
    private val documentIcon: ImageView? = itemView.findViewById(R.id.documentIcon)

    override fun setMessage(messages: MutableList<ChatMessage>, position: Int) {
        // The base call must come first because it sets currentMessage and isIncoming, which the
        // footer text and icon choice below read.
        super.setMessage(messages, position)

        infoFooter?.let {
            it.visibility = View.VISIBLE
            it.text = getInfoText(currentMessage)
        }

        val sharedDocumentFileName = currentMessage?.sharedDocumentFileName

        messageText?.text = sharedDocumentFileName

        showDocumentIcon(sharedDocumentFileName)
    }

    override fun onClick(view: View?) {
        super.onClick(view)

        // A null or blank file name is treated as unavailable, so mediaURL is not tried in that
        // case.
        if (currentMessage?.sharedDocumentFileName.isNullOrBlank()) {
            fragment.getChatListener().onDocumentUnavailable()
        } else {
            // The message ID is passed only for an incoming message whose isOpened is false;
            // outgoing or already opened messages pass null.
            Utils.openSharedDocument(fragment.context,
                    currentMessage!!.mediaURL,
                    currentMessage!!.sharedDocumentFileName,
                    if (isIncoming && currentMessage?.isOpened == false) currentMessage?.messageID else null)
        }
    }

    private fun showDocumentIcon(fileName: String?) {
        val extension = ImageLoader.getFileExtension(fileName)
        // The extension is compared exactly to lowercase strings, so any other spelling falls to
        // 0; incoming rows get the black variants and outgoing rows the white ones.
        val drawable = when {
            extension.isNullOrBlank() -> 0
            extension == "pdf" -> if (isIncoming) R.drawable.ic_pdf_black else R.drawable.ic_pdf_white
            extension == "ppt" || extension == "pptx" -> if (isIncoming) R.drawable.ic_ppt_black else R.drawable.ic_ppt_white
            extension == "xls" || extension == "xlsx" -> if (isIncoming) R.drawable.ic_xls_black else R.drawable.ic_xls_white
            extension == "doc" || extension == "docx" -> if (isIncoming) R.drawable.ic_doc_black else R.drawable.ic_doc_white
            else -> 0
        }
        // 0 means no match, and then the ImageView keeps whatever image it already shows instead
        // of being cleared.
        if (drawable != 0) documentIcon?.setImageResource(drawable)
    }
}
