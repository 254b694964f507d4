/*
 * Binds a chat row that previews a web link: a title drawn over a rounded background span, a
 * source line, the message text and a preview image. setMessage copies currentMessage's webLink
 * into webLinkObj, and onClick later opens its link through AppUtils.openUri. The image goes
 * through a custom Glide target that swaps in a fixed fallback URL in three cases: the link has no
 * media, the load fails, or the target is cleared. One RoundedBackgroundSpan is kept in the
 * companion object and shared by every holder of this class.
 */
package app.adapters

import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.PrecomputedTextCompat
import androidx.core.widget.TextViewCompat
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import rs.fensaria.highlanders_app.activities_and_fragments.activities_chat.ChatMessagesFragment
import rs.fensaria.highlanders_app.models.HLWebLink
import rs.fensaria.highlanders_app.models.chat.ChatMessage
import rs.fensaria.highlanders_app.utility.AppUtils
import rs.fensaria.highlanders_app.utility.image.ChatTextHelper
import rs.fensaria.highlanders_app.utility.image.ImageLoader
import rs.fensaria.highlanders_app.widgets.RoundedBackgroundSpan
import us.highlanders.app.R

class ChatMessageVHMediaWebLink(itemView: View, fragment: ChatMessagesFragment) :
    ChatProfileVH(itemView, fragment) {

    /**
     * Replaced on every bind, so a tap acts on the message bound last.
     */
    private var webLinkObj: HLWebLink? = null
    var messageIncoming: TextView? = null
    var messageOutgoing: TextView? = null
    private var imageView: ImageView? = null
    private var webLinkTitle: AppCompatTextView? = null
    /**
     * Hidden after a successful load only when mediaURL mentions png.
     */
    private var placeHolderIcon: View? = null
    private var webLinkSource: TextView? = null

    init {
        imageView = itemView.findViewById(R.id.imageView)
        messageIncoming = itemView.findViewById(R.id.messageIncoming)
        messageOutgoing = itemView.findViewById(R.id.messageOutgoing)
        webLinkTitle = itemView.findViewById(R.id.weblinkTitle)
        webLinkSource = itemView.findViewById(R.id.weblinkSource)
        placeHolderIcon = itemView.findViewById(R.id.placeHolder)
        // The first holder constructed creates the span with its context's black_70 colour, and
        // later holders reuse it.
        if (roundedBackgroundSpan == null) {
            roundedBackgroundSpan = RoundedBackgroundSpan(
                AppUtils.getColor(itemView.context, R.color.black_70), 10, 0f
            )
        }
    }

    override fun onClick(v: View?) {
        super.onClick(v)

        if (callingSendMessageInError) return

        AppUtils.openUri(fragment.context, webLinkObj?.link)
    }

    override fun setMessage(
        messages: MutableList<ChatMessage>,
        position: Int
    ) {
        super.setMessage(messages, position)

        webLinkObj = currentMessage?.webLink

        if (!webLinkObj?.title.isNullOrBlank()) {
            webLinkTitle?.setShadowLayer(10f, 0f, 0f, 0)
            webLinkTitle?.setPadding(10, 10, 10, 10)
            webLinkTitle?.setLineSpacing(2f, 1f)
            val titleSpannable = SpannableString(webLinkObj?.title)
            // The span covers the whole title, from 0 to its length. The !! holds because this
            // branch needs a non-blank title.
            titleSpannable.setSpan(roundedBackgroundSpan, 0, webLinkObj?.title!!.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            // PrecomputedTextCompat lays out the styled text with the view's own metrics params,
            // and setTextFuture applies the result. A null executor lets the library choose its
            // own.
            webLinkTitle?.setTextFuture(
                PrecomputedTextCompat.getTextFuture(titleSpannable, TextViewCompat.getTextMetricsParams(webLinkTitle!!), null)
            )

        } else {
            // Clears any title left over from a recycled holder.
            webLinkTitle?.text = ""
        }

        webLinkSource?.text = webLinkObj?.source

        val messageText = ChatTextHelper.getLinkText(webLinkObj?.link, currentMessage?.text)

        // Only the bubble for the message's direction is set, and the other text view is left
        // untouched.
        if (isIncoming) {
            if (!messageText.isNullOrBlank()) {
                messageIncoming?.text = messageText
                messageIncoming?.visibility = View.VISIBLE
            } else {
                messageIncoming?.visibility = View.GONE
            }
        } else if (!messageText.isNullOrBlank()) {
            messageOutgoing?.text = messageText
            messageOutgoing?.visibility = View.VISIBLE
        } else {
            messageOutgoing?.visibility = View.GONE
        }

        if (imageView != null) {
            // A null or blank mediaURL is replaced by the fixed fallback URL before the load
            // starts.
            ImageLoader.loadImage(
                itemView.context, if (webLinkObj?.mediaURL.isNullOrBlank()) "https://static.example/0Fixed/Empty.png" else webLinkObj?.mediaURL, null, 0, 0,
                object : CustomViewTarget<ImageView, Drawable>(imageView!!) {
                    // When Glide clears this target, the fallback image is loaded into the view
                    // instead of leaving it empty.
                    override fun onResourceCleared(placeholder: Drawable?) {
                        ImageLoader.loadImage(
                            itemView.context,
                            "https://static.example/0Fixed/Empty.png",
                            view
                        )
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        // Glide forbids a new load into the view from its own callback: posted.
                        view.post {
                            ImageLoader.loadImage(
                                itemView.context,
                                "https://static.example/0Fixed/Empty.png",
                                view
                            )
                        }
                    }

                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        // The match ignores case, so a URL such as a.PNG hides the placeholder
                        // while a.jpg keeps it.
                        if (webLinkObj?.mediaURL != null && webLinkObj?.mediaURL?.contains("png", true) == true) {
                            placeHolderIcon?.visibility = View.GONE
                        }
                        // The drawable is set by hand because this CustomViewTarget subclass does
                        // not apply the resource on its own.
                        imageView!!.setImageDrawable(resource)
                    }
                })
        }
    }

    companion object {
        private var roundedBackgroundSpan: RoundedBackgroundSpan? = null
    }
}
