package app.adapters

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.ViewCompat
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import im.ene.toro.ToroPlayer
import im.ene.toro.ToroUtil
import im.ene.toro.exoplayer.ExoPlayerViewHelper
import im.ene.toro.exoplayer.Playable
import im.ene.toro.media.PlaybackInfo
import im.ene.toro.media.VolumeInfo
import im.ene.toro.widget.Container
import io.realm.Realm
import rs.fensaria.highlanders_app.activities_and_fragments.activities_chat.ChatMessagesFragment
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.VideoViewActivityExo
import rs.fensaria.highlanders_app.base.BaseActivity
import rs.fensaria.highlanders_app.models.chat.ChatMessage
import rs.fensaria.highlanders_app.utility.AppUtils
import rs.fensaria.highlanders_app.utility.Logger
import rs.fensaria.highlanders_app.utility.cache.AudioVideoCache
import rs.fensaria.highlanders_app.utility.realm.RealmUtils
import rs.fensaria.highlanders_app.utility.image.ImageLoader
import rs.fensaria.highlanders_app.utility.image.MediaType
import rs.fensaria.highlanders_app.widgets.PlayerViewNoController
import us.highlanders.app.R

/**
 * Binds a chat video message to an ExoPlayerViewHelper and acts as a ToroPlayer, so the container
 * decides when to initialize, play, pause and release the player. Callbacks from the helper then
 * switch the play button, buffering overlay and thumbnail between visible and hidden.
 */
class VideoMessageViewHolder(itemView: View, fragment: ChatMessagesFragment) : ChatProfileVH(itemView, fragment), ToroPlayer {

    private var videoView: PlayerViewNoController? = null
    private var thumbnailView: ImageView? = null
    private var thumbnailViewLayout: View? = null
    private var playBtn: View? = null
    private var progressView: View? = null
    private var progressBar: View? = null
    private var progressMessage: TextView? = null
    /**
     * Set from the reported video size in onVideoSizeChanged and passed to the full-screen
     * activity as an extra.
     */
    private var wantsLandscape = false
    /**
     * Milliseconds copied from the helper's resume position only when setLastPlayerPosition is
     * called; it stays 0 until then.
     */
    private var lastPlayerPosition: Long = 0

    /**
     * Created lazily in initialize and set to null in release, so its users go through safe calls;
     * getCurrentPlaybackInfo is the exception and throws while it is null.
     */
    internal var playerHelper: ExoPlayerViewHelper? = null

    /**
     * Set on STATE_ENDED; while true, play() does nothing, until resetViews clears it or the
     * player reaches STATE_READY with playWhenReady true.
     */
    internal var playEnded: Boolean = false
    /**
     * Set only in onPlayerError and never cleared in this class; while true, taps do not open the
     * full-screen activity.
     */
    internal var playerInError: Boolean = false

    init {
        // The cast throws if the layout's video_view is not a PlayerViewNoController; the new
        // layout params make it fill its FrameLayout parent, centered.
        videoView = itemView.findViewById<View>(R.id.video_view) as PlayerViewNoController
        videoView?.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        videoView?.setBackgroundColor(Color.BLACK)
        thumbnailView = itemView.findViewById(R.id.video_view_thumbnail)
        thumbnailViewLayout = itemView.findViewById(R.id.video_view_thumbnail_layout)
        playBtn = itemView.findViewById<View>(R.id.play_btn) as View
        playBtn?.setOnClickListener {
            // play by dispatching the event to the ExoPlayer instance, since the user is already seeing the chat
            if (fragment.isFragmentVisible()) {
                videoView?.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY))
                // Passing playEnded means a finished video is first rewound to 0, then the flag is
                // cleared and playback requested.
                resetViews(playEnded)
            } else {
                // or by opening the full screen activity, since the user is not seeing the ExoPlayer instance yet
                if (!playerInError) {
                    openFullScreenActivity()
                }
            }
        }
        progressView = itemView.findViewById(R.id.progress_layout)
        // The !! assumes progress_layout exists in the item layout; otherwise construction fails
        // here.
        progressBar = progressView!!.findViewById(R.id.progress)
        progressMessage = progressView!!.findViewById(R.id.progress_message)
        progressMessage!!.setText(R.string.buffering_video)
    }

    /*
         * Generate the thumbnail path of the video from its URL, e.g.:
         *
         * <base path>/chURL0_4.mov
         * <base path>/chURL0_4_thumb.jpg
         *
         * The generated path is persisted to the message object, only if it isn't found on the message object itself
         */
    private fun extractThumbnailFromUrl(): String {
        // Stays empty when the message has neither a stored thumbnail nor a media URL.
        var finalThumbnail = ""
        if (!currentMessage?.videoThumbnail.isNullOrBlank()) {
            finalThumbnail = currentMessage?.videoThumbnail ?: ""
        } else if (!currentMessage?.mediaURL.isNullOrBlank()) {
            // Splits at the last slash: for a URL ending "/v/a.mp4", the first part is the text up
            // to and including "/v/" and the names are ["a", "mp4"]; with no slash at all,
            // lastIndexOf gives -1, so the first part is empty and the whole URL is split.
            val mediaURLFirstPart = currentMessage?.mediaURL!!.substring(0, currentMessage?.mediaURL!!.lastIndexOf("/") + 1)
            val mediaURLNames = currentMessage?.mediaURL!!.substring(currentMessage?.mediaURL!!.lastIndexOf("/") + 1).split(".")
            // A file name with no dot or with more than one dot (e.g. "a.b.mp4" gives three parts)
            // leaves the result empty and stores nothing.
            if (mediaURLNames.size == 2) {
                val videoBaseName = mediaURLFirstPart + mediaURLNames[0]
                finalThumbnail = videoBaseName + "_thumb.jpg"
                // The path is persisted only when the fragment's activity is a BaseActivity with a
                // Realm; executeTransaction runs synchronously on the calling thread, and
                // otherwise the path is just returned.
                val messageId = currentMessage?.messageID
                (fragment.activity as? BaseActivity)?.realm?.executeTransaction(ThumbnailUpdateTransaction(finalThumbnail, messageId))
            }
        }

        return finalThumbnail
    }

    /*
         * Open the full screen activity for the current video, passing the media URL, the thumbnail,
         * the transition name, the last player position and the orientation
         */
    private fun openFullScreenActivity() {
        // The holder's context must be an Activity, or this cast throws.
        val activityContext = context as Activity
        videoView!!.let {
            // The shared-element transition needs the transition name set in setMessage; the !!
            // throws when it is null.
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activityContext, it,
                    it.run { ViewCompat.getTransitionName(this) }!!)
            val intent = Intent(context, VideoViewActivityExo::class.java)
            intent.putExtra("extra_param_1", currentMessage?.mediaURL)
            // Sends only the stored thumbnail, which extractThumbnailFromUrl may already have
            // filled in during binding.
            intent.putExtra("extra_param_2", currentMessage?.videoThumbnail)
            intent.putExtra("extra_param_3", it.run { ViewCompat.getTransitionName(this) })
            intent.putExtra("extra_param_4", lastPlayerPosition)
            intent.putExtra("extra_param_5", wantsLandscape)
            intent.putExtra("extra_param_6", currentMessage?.messageID)
            intent.putExtra("extra_param_7", true)
            // Started from the fragment, so the result is delivered to the fragment with request
            // code 18.
            fragment.startActivityForResult(intent, 18, options.toBundle())
        }
    }

    /*
             * Show the thumbnail layout over the player view when the playback has not started yet
             * (no resume position), otherwise hide it.
             * The ImageLoader is used here for asynchronously retrieving the media thumbnail
             */
    private fun applyThumbnail(show: Boolean) {
        // Null when no helper exists yet, which is treated the same as a zero position: playback
        // has not started.
        val resumePosition = playerHelper?.latestPlaybackInfo?.resumePosition
        if (resumePosition == null || resumePosition == 0L) {
            val thumbnail = extractThumbnailFromUrl()
            // The target is bound to thumbnailView; a failed load hides only the image, while the
            // surrounding layout keeps the visibility set below.
            ImageLoader.loadImage(activity, thumbnail, RequestOptions.fitCenterTransform(), 0, 0, object : CustomViewTarget<ImageView, Drawable>(thumbnailView!!) {
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    thumbnailView?.visibility = View.GONE
                }

                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    thumbnailView?.setImageDrawable(resource)
                    thumbnailView?.visibility = View.VISIBLE
                }

                override fun onResourceCleared(placeholder: Drawable?) {

                }

            })
            // Set immediately, while the image above is still loading asynchronously.
            thumbnailViewLayout?.visibility = if (show) View.VISIBLE else View.GONE
        } else {
            thumbnailViewLayout?.visibility = View.GONE
        }
    }

    /*
         * Save the current player position expressed in milliseconds
         */
    internal fun setLastPlayerPosition() {
        // Falls back to 0 when there is no helper or no playback info.
        lastPlayerPosition = playerHelper?.latestPlaybackInfo?.resumePosition ?: 0
    }

    /**
     * Holds only the two strings, so the transaction does not keep a reference to the view holder.
     */
    private class ThumbnailUpdateTransaction(
            private val thumbnail: String?,
            private val messageId: String?
    ) : Realm.Transaction {

        override fun execute(realm: Realm) {
            // A null messageId is searched as an empty string; if no message matches, or the
            // result is not a ChatMessage, nothing is written.
            val message = RealmUtils.findFirstByField(realm, ChatMessage::class.java, "messageID", messageId ?: "") as? ChatMessage
            message?.videoThumbnail = thumbnail
        }

    }

    // region Overridden methods
    override fun isPlaying(): Boolean {
        return playerHelper?.isPlaying ?: false
    }

    override fun pause() {
        playerHelper?.pause()
    }

    override fun release() {
        // Dropping the helper makes the next initialize build a new one for whatever message is
        // bound at that time.
        playerHelper?.release()
        playerHelper = null
    }

    override fun setMessage(messages: MutableList<ChatMessage>, i: Int) {
        super.setMessage(messages, i)

        videoView?.setBackgroundColor(Color.BLACK)
        // On rebinding, a playing holder keeps its current controls; otherwise the play button
        // shows and the buffering overlay hides.
        if (!isPlaying()) {
            playBtn?.visibility = View.VISIBLE
            progressView?.visibility = View.GONE
        }
        if (AppUtils.hasLollipop()) {
            videoView?.transitionName = currentMessage?.mediaURL
        }

        // The thumbnail overlay shows unless the helper already has a nonzero resume position.
        applyThumbnail(true)
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        // The tap opens full screen only when neither the inherited callingSendMessageInError flag
        // nor playerInError is set.
        if (!callingSendMessageInError && !playerInError) {
            openFullScreenActivity()
        }
    }

    internal fun showBuffering(show: Boolean) {
        // The play button and buffering text are reset whatever show is; show can only make the
        // thumbnail layout visible, never hide it.
        playBtn?.visibility = View.VISIBLE
        progressMessage?.setText(R.string.buffering_video)
        if (show) {
            thumbnailViewLayout?.visibility = View.VISIBLE
        }
    }

    override fun resetViews(willBeReused: Boolean) {
        if (willBeReused) {
            // Rewinds only when the holder is reused, so a plain reset resumes from the current
            // position.
            videoView?.player?.seekTo(0)
        }
        playEnded = false
        play()
    }

    override fun play() {
        // Keeps a finished video from restarting by itself until playEnded is cleared.
        if (!playEnded) {
            playerHelper?.play()
        }
    }

    // region ToroPlayer methods
    override fun getPlayerOrder(): Int {
        // The adapter position is RecyclerView.NO_POSITION (-1) while the holder is unbound or a
        // layout is pending.
        return adapterPosition
    }

    override fun getPlayerView(): View {
        return videoView!!
    }

    override fun wantsToPlay(): Boolean {
        // Playback is wanted only while the fragment is visible and ToroUtil reports at least 40%
        // of the item visible within its parent.
        return fragment.isFragmentVisible() && ToroUtil.visibleAreaOffset(this, itemView.parent) >= 0.4
    }

    override fun getCurrentPlaybackInfo(): PlaybackInfo {
        // Throws NullPointerException after release, or before initialize has created a helper.
        return playerHelper?.latestPlaybackInfo!!
    }

    override fun initialize(container: Container, playbackInfo: PlaybackInfo) {
        // Uses the cached local media when AudioVideoCache has it; otherwise it parses the remote
        // URL, or an empty string when the URL is null.
        val playerUri = AudioVideoCache.getInstance(context).getMedia(currentMessage?.mediaURL, MediaType.VIDEO)
                ?: Uri.parse(currentMessage?.mediaURL ?: "")
        // The helper is made for the current message and dropped on release, so the next
        // initialize makes one for the message then bound.
        if (playerHelper == null) {
            playerHelper = ExoPlayerViewHelper(this, playerUri as Uri)
        }
        // The container initializes a player once until it releases it, so each helper gets one
        // listener.
        playerHelper?.addEventListener(object : Playable.DefaultEventListener() {

            override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
                super.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio)

                // A 1920x1080 video gives true; square or portrait video gives false.
                wantsLandscape = width > height
            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                super.onPlayerStateChanged(playWhenReady, playbackState)
                when (playbackState) {
                    Player.STATE_READY -> {
                        progressView?.visibility = View.GONE
                        // Ended, then ready with playWhenReady true: the flag becomes false;
                        // ended, then ready while paused: the flag stays true.
                        playEnded = playEnded && !playWhenReady
                        // The thumbnail is hidden only while actually playing; when paused or
                        // ended the overlay can return, but only if the resume position is 0.
                        val hideThumbnail = playWhenReady && !playEnded
                        applyThumbnail(!hideThumbnail)

                        playBtn?.visibility = if (!playWhenReady) View.VISIBLE else View.GONE
                    }
                    Player.STATE_ENDED -> {
                        playEnded = true
                        // Rewinding right away makes the next play request start the video from
                        // the beginning.
                        videoView?.player?.seekTo(0)
                        videoView?.hideController()
                    }
                    Player.STATE_BUFFERING -> {
                        progressBar?.visibility = View.VISIBLE
                        // Once playback has ended, buffering does not bring back the overlay.
                        progressView?.visibility = if (playEnded) View.GONE else View.VISIBLE
                        playBtn?.visibility = View.GONE
                    }
                }
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                super.onPlayerError(error)
                playerInError = true
                // The spinner is hidden and the error text is written into the progress view,
                // whose own visibility is not changed here.
                progressBar?.visibility = View.GONE
                progressMessage?.setText(R.string.error_playback_video)
                Logger.log("ExoPlayer in FEED", "ERROR: " + error?.message)
            }

        })
        // Every initialize starts muted: VolumeInfo(true, 0.0f) overwrites whatever volume the
        // container's playback info carried.
        playbackInfo.volumeInfo = VolumeInfo(true, 0.0f)
        // Must follow helper creation and listener registration so the listener sees the first
        // state changes.
        playerHelper?.initialize(container, playbackInfo)
    }
    // endregion
    // endregion
}
