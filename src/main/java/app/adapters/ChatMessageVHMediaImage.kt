/*
 * Binds a chat row that shows a photo message and opens it full screen on tap. setMessage asks
 * PicturesCache for a local copy of the message's mediaURL, picks one of three ways to load it,
 * and falls back to a remote load through ImageLoader. onClick starts PhotoViewActivity with a
 * shared-element transition from imageView, unless the base class marks the message as a failed
 * send.
 */
package app.adapters

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.ViewCompat
import com.bumptech.glide.Glide
import java.io.File
import rs.fensaria.highlanders_app.activities_and_fragments.activities_chat.ChatMessagesFragment
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.PhotoViewActivity
import rs.fensaria.highlanders_app.models.chat.ChatMessage
import rs.fensaria.highlanders_app.utility.cache.PicturesCache
import rs.fensaria.highlanders_app.utility.image.ImageLoader
import rs.fensaria.highlanders_app.utility.image.MediaType
import us.highlanders.app.R

class ChatMessageVHMediaImage(itemView: View, fragment: ChatMessagesFragment) :
    ChatProfileVH(itemView, fragment) {

    private var imageView: ImageView? = null

    init {
        imageView = itemView.findViewById(R.id.imageView)
    }

    override fun setMessage(messages: MutableList<ChatMessage>, position: Int) {
        super.setMessage(messages, position)

        // A File or Uri result is loaded from disk. Any other result, null included, goes to the
        // else branch and loads the URL remotely.
        val mMediaItem = PicturesCache.getInstance(fragment.context!!).getMedia(currentMessage?.mediaURL, MediaType.PHOTO)

        if (imageView != null) {
            if (mMediaItem is File) {
                Glide.with(fragment).load(mMediaItem).centerCrop().into(imageView!!)
            } else if (mMediaItem is Uri) {
                Glide.with(fragment).load(File(mMediaItem.path)).centerCrop().into(imageView!!)
            } else {
                ImageLoader.loadImage(itemView.context, currentMessage?.mediaURL, imageView)
            }
        }
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        // A message whose send failed gets only the base click handling and opens no viewer.
        if (callingSendMessageInError) {
            return
        }

        // The cast throws ClassCastException if context is not an Activity.
        val activity: Activity = context as Activity
        // imageView and its transition name must both be non-null, or the !! throws. The same name
        // is also sent as extra_param_2, next to the URL, the message ID and a true flag.
        val options: ActivityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, imageView!!, ViewCompat.getTransitionName(imageView!!)!!)

        context.startActivity(
            Intent(context, PhotoViewActivity::class.java)
                .putExtra("extra_param_1", currentMessage?.mediaURL)
                .putExtra("extra_param_2", ViewCompat.getTransitionName(imageView!!))
                .putExtra("extra_param_3", currentMessage?.messageID)
                .putExtra("extra_param_4", true), options.toBundle())
    }
}
