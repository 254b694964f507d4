package app.adapters

import android.media.MediaPlayer
import android.os.AsyncTask
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import rs.fensaria.highlanders_app.activities_and_fragments.activities_chat.ChatMessagesFragment
import rs.fensaria.highlanders_app.base.HLApp
import rs.fensaria.highlanders_app.models.chat.ChatMessage
import rs.fensaria.highlanders_app.utility.cache.AudioVideoCache
import rs.fensaria.highlanders_app.utility.image.ImageLoader
import rs.fensaria.highlanders_app.utility.image.MediaType
import us.highlanders.app.R

/**
 * Chat row that plays an audio message and animates the wave while it plays. Pausing keeps the
 * position, so the next play goes on from there.
 */
class ChatMessageVHMediaAudio(itemView: View, fragment: ChatMessagesFragment) :
    ChatProfileVH(itemView, fragment) {

    var playAudioTask: AsyncTask<*, *, *>? = null
    var mediaPlayer: MediaPlayer? = null
    val lottieView: LottieAnimationView? = itemView.findViewById(R.id.wave3)
    private val playBtn: View? = itemView.findViewById(R.id.play_btn)
    private val pauseBtn: View? = itemView.findViewById(R.id.pause_btn)
    private val pauseLayout: View? = itemView.findViewById(R.id.pause_layout)
    private val progressView: View? = itemView.findViewById(R.id.progress_layout)
    /**
     * Position, in milliseconds, where the next play starts. A pause sets it, and rebinding the
     * row sets it back to 0.
     */
    private var playbackPosition = 0

    val audioPlaying: Boolean
        get() = mediaPlayer?.isPlaying ?: false

    init {
        HLApp.audioWaveComposition?.let { lottieView?.setComposition(it) }

        playBtn?.setOnClickListener {
            // Taps on play are ignored while callingSendMessageInError is set.
            if (!callingSendMessageInError) startPlayback()
        }
        pauseLayout?.setOnClickListener {
            if (audioPlaying) {
                mediaPlayer?.pause()
                // The position is read after the pause, so the next play continues from where this
                // one stopped.
                playbackPosition = mediaPlayer?.currentPosition ?: 0
            }
            // Any tap on the pause area stops the wave and restores the play control, even when
            // nothing is playing.
            stopAnimation()
            resetState()
        }
    }

    override fun setMessage(messages: MutableList<ChatMessage>, position: Int) {
        super.setMessage(messages, position)

        // A rebound row starts over: controls reset and the wave rewound.
        playbackPosition = 0
        resetState()
        lottieView?.frame = 0
    }

    private fun startPlayback() {
        // The cached copy is preferred; otherwise the audio streams from its address.
        val source = AudioVideoCache.getInstance(context).getMedia(currentMessage?.mediaURL, MediaType.AUDIO)
                ?: currentMessage?.mediaURL ?: return
        // One player per row: it is created on the first play and reused after that.
        val player = mediaPlayer ?: MediaPlayer().also { mediaPlayer = it }

        pauseLayout?.visibility = View.VISIBLE
        // The saved position and the wave's current frame are passed along, so a resumed play
        // picks up both.
        playAudioTask = ImageLoader.createAudioTask(player, playBtn, pauseBtn, progressView,
                playbackPosition, lottieView, lottieView?.frame ?: 0).execute(source)
    }

    /**
     * Stops the wave where it is.
     */
    fun stopAnimation() {
        lottieView?.pauseAnimation()
    }

    /**
     * Shows the play control, and hides the pause and loading controls.
     */
    fun resetState() {
        playBtn?.visibility = View.VISIBLE
        pauseBtn?.visibility = View.GONE
        pauseLayout?.visibility = View.GONE
        progressView?.visibility = View.GONE
    }
}
