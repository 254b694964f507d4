/*
 * Feeds a chat screen's RecyclerView from a live Realm list of ChatMessage, choosing one of
 * fourteen view types from each message's direction and attachment kind. onCreateViewHolder maps
 * each type to a holder class and layout, and the holder's setMessage does the binding. The
 * attach, detach and recycle callbacks start, pause and release each holder's audio, video and map
 * resources. As a toro CacheManager it maps list positions to messages and back. Adapter fields
 * mirror the most recently attached audio or video holder's objects and record the video item the
 * user last started by hand.
 */
package app.adapters

import android.content.Context
import android.media.MediaPlayer
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.ViewGroup
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.DefaultControlDispatcher
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import im.ene.toro.CacheManager
import im.ene.toro.exoplayer.ExoPlayerViewHelper
import io.realm.OrderedRealmCollection
import io.realm.RealmRecyclerViewAdapter
import rs.fensaria.highlanders_app.activities_and_fragments.activities_chat.ChatMessagesFragment
import rs.fensaria.highlanders_app.models.chat.ChatMessage
import us.highlanders.app.R
import java.util.concurrent.atomic.AtomicInteger

/**
 * Passing true to RealmRecyclerViewAdapter turns on auto-update, so changes to the Realm
 * collection are pushed to the list without manual notify calls.
 */
class ChatMessagesAdapter(context: Context, messages: OrderedRealmCollection<ChatMessage>,
                          private val fragment: ChatMessagesFragment) : RealmRecyclerViewAdapter<ChatMessage, ChatMessageVH>(messages, true),
        CacheManager {

    /**
     * Incoming types are even and their outgoing twins are the next odd number; onCreateViewHolder
     * pairs them, so new kinds should keep this pattern.
     */
    private val TYPE_INCOMING = 0
    private val TYPE_OUTGOING = 1
    private val TYPE_INCOMING_PHOTO = 2
    private val TYPE_OUTGOING_PHOTO = 3
    private val TYPE_INCOMING_VIDEO = 4
    private val TYPE_OUTGOING_VIDEO = 5
    private val TYPE_INCOMING_AUDIO = 6
    private val TYPE_OUTGOING_AUDIO = 7
    private val TYPE_INCOMING_LOCATION = 8
    private val TYPE_OUTGOING_LOCATION = 9
    private val TYPE_INCOMING_DOCUMENT = 10
    private val TYPE_OUTGOING_DOCUMENT = 11
    private val TYPE_INCOMING_WEBLINK = 12
    private val TYPE_OUTGOING_WEBLINK = 13
    /**
     * These hold references copied from whichever audio or video holder last attached; each later
     * attach overwrites them.
     */
    var videoHelper: ExoPlayerViewHelper? = null
    var videoView: PlayerView? = null
    /**
     * -1 means no item is marked as user-started; otherwise it holds the value taken from the
     * holder when play was dispatched.
     */
    var manualItem = AtomicInteger(-1)
    /**
     * Shared delegate that every per-bind control dispatcher forwards to.
     */
    val dispatcher = DefaultControlDispatcher()
    var playAudioTask: AsyncTask<*, *, *>? = null
    var mediaPlayer: MediaPlayer? = null
    override fun getItemId(position: Int): Long {
        // If data is null, the safe calls produce null, and Kotlin's nullable hashCode turns that
        // into 0.
        return this.data?.get(position)?.messageID.hashCode().toLong()
    }
    override fun onViewRecycled(holder: ChatMessageVH) {
        super.onViewRecycled(holder)
        when (holder) {
            is ChatMessageVHMediaAudio -> {
                // Each holder's task and player are stopped, released and nulled, so a reused
                // holder never carries over the previous message's audio.
                if (holder.playAudioTask != null && !holder.playAudioTask!!.isCancelled) {
                    holder.playAudioTask?.cancel(true)
                }
                holder.mediaPlayer?.let{
                    if (it.isPlaying) {
                        it.stop()
                    }
                    it.release()
                    holder.mediaPlayer = null
                }
            }
            is VideoMessageViewHolder -> {
                // Clears the error flag and drops the player helper so the next bind starts with a
                // fresh player, showing the buffering state until then.
                holder.playerInError = false
                holder.playerHelper?.release()
                holder.playerHelper = null
                holder.showBuffering(true)
            }
            is ChatMessageVHMediaLocation -> {
                holder.removeMap()
            }
        }
    }
    override fun getItemViewType(position: Int): Int {
        val message = data?.get(position)
        // Direction is judged against the signed-in user from the fragment, so the same message
        // gets INCOMING or OUTGOING depending on who is viewing.
        val direction = message?.getDirectionType(fragment.currentUser.userId)
        message?.let {
            direction?.let {
                when (direction) {
                    ChatMessage.DirectionType.INCOMING -> {
                        // Checks run in a fixed priority: a message with both a web link and a
                        // picture is typed 12, TYPE_INCOMING_WEBLINK, and is never shown as a
                        // photo.
                        return when {
                            message.hasLocation() -> TYPE_INCOMING_LOCATION
                            message.hasDocument() -> TYPE_INCOMING_DOCUMENT
                            message.hasWebLink() -> TYPE_INCOMING_WEBLINK
                            message.hasPicture() -> TYPE_INCOMING_PHOTO
                            message.hasVideo() -> TYPE_INCOMING_VIDEO
                            message.hasAudio() -> TYPE_INCOMING_AUDIO
                            else -> TYPE_INCOMING
                        }
                    }
                    ChatMessage.DirectionType.OUTGOING -> {
                        return when {
                            message.hasLocation() -> TYPE_OUTGOING_LOCATION
                            message.hasDocument() -> TYPE_OUTGOING_DOCUMENT
                            message.hasWebLink() -> TYPE_OUTGOING_WEBLINK
                            message.hasPicture() -> TYPE_OUTGOING_PHOTO
                            message.hasVideo() -> TYPE_OUTGOING_VIDEO
                            message.hasAudio() -> TYPE_OUTGOING_AUDIO
                            else -> TYPE_OUTGOING
                        }
                    }
                    else -> return -1
                }
            }
        }
        // -1 is reached when the row or its direction is null; onCreateViewHolder sends -1 to its
        // else branch, the outgoing text balloon.
        return -1
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatMessageVH {
        val inflater = LayoutInflater.from(parent.context)
        when {
            // Photo, audio, video, location and web link share one layout per kind for both
            // directions. Only documents and plain text use separate incoming and outgoing
            // layouts.
            viewType == TYPE_INCOMING_PHOTO || viewType == TYPE_OUTGOING_PHOTO -> return ChatMessageVHMediaImage(inflater.inflate(R.layout.item_chat_media_photo, parent, false), fragment)
            viewType == TYPE_INCOMING_AUDIO || viewType == TYPE_OUTGOING_AUDIO -> return ChatMessageVHMediaAudio(inflater.inflate(R.layout.item_chat_media_audio, parent, false), fragment)
            viewType == TYPE_INCOMING_VIDEO || viewType == TYPE_OUTGOING_VIDEO -> return VideoMessageViewHolder(inflater.inflate(R.layout.item_chat_media_video, parent, false), fragment)
            viewType == TYPE_INCOMING_LOCATION || viewType == TYPE_OUTGOING_LOCATION -> return ChatMessageVHMediaLocation(inflater.inflate(R.layout.item_chat_media_location, parent, false), fragment)
            viewType == TYPE_INCOMING_DOCUMENT -> return ChatDocumentVH(inflater.inflate(R.layout.item_chat_balloon_incoming_document, parent, false), fragment)
            viewType == TYPE_OUTGOING_DOCUMENT -> return ChatDocumentVH(inflater.inflate(R.layout.item_chat_balloon_outgoing_document, parent, false), fragment)
            viewType == TYPE_INCOMING_WEBLINK || viewType == TYPE_OUTGOING_WEBLINK -> return ChatMessageVHMediaWebLink(inflater.inflate(R.layout.item_chat_media_weblink, parent, false), fragment)
            viewType == TYPE_INCOMING -> return MessageInfoViewHolder(inflater.inflate(R.layout.item_chat_balloon_incoming, parent, false), fragment)
            else -> return MessageInfoViewHolder(inflater.inflate(R.layout.item_chat_balloon_outgoing, parent, false), fragment)
        }
    }
    override fun getItemCount(): Int = data?.size?:0
    override fun onViewAttachedToWindow(holder: ChatMessageVH) {
        super.onViewAttachedToWindow(holder)
        when (holder) {
            is ChatMessageVHMediaAudio -> {
                // Only copies references; the objects stay owned by the holder and are released in
                // onViewRecycled.
                playAudioTask = holder.playAudioTask
                mediaPlayer = holder.mediaPlayer
            }
            is VideoMessageViewHolder -> {
                // Clears an ended-playback flag when the video scrolls back into view.
                if (holder.playEnded) {
                    holder.playEnded = false
                }
                videoHelper = holder.playerHelper
            }
            is ChatMessageVHMediaLocation -> holder.initMap()
            is ChatMessageVHMediaWebLink -> {
                holder.messageOutgoing?.setTextIsSelectable(true)
                holder.messageIncoming?.setTextIsSelectable(true)
            }
            else -> {
                // Plain text and document bubbles fall through to this branch and have selection
                // turned on every time they attach.
                if (holder is MessageInfoViewHolder) holder.getMessageView()?.setTextIsSelectable(true)
                if (holder is ChatDocumentVH) holder.messageText?.setTextIsSelectable(true)
            }
        }
    }
    override fun onViewDetachedFromWindow(holder: ChatMessageVH) {
        super.onViewDetachedFromWindow(holder)
        when(holder) {
            is ChatMessageVHMediaAudio -> {
                // Audio is paused, not released, so a detached but unrecycled holder can resume;
                // its animation and state are reset either way.
                if (holder.audioPlaying) holder.mediaPlayer?.pause()
                holder.stopAnimation(); holder.lottieView?.pauseAnimation(); holder.resetState()
            }
            is VideoMessageViewHolder -> if (holder.isPlaying()) {
                holder.playerHelper?.pause(); holder.pause()
                holder.showBuffering(false)
            }
        }
    }
    // The cache key of a position is the message shown there
    override fun getKeyForOrder(order: Int): Any? {
        // Orders at or past the end return null rather than throwing.
        if (data != null && order < data!!.size){
            val message = data!![order]
            return message
        }
        return null
    }
    override fun getOrderForKey(key: Any): Int? {
        // Non-message keys give null; a message no longer in the list gives the -1 from indexOf.
        return if (key is ChatMessage) data?.indexOf(key) else null
    }
    override fun onBindViewHolder(holder: ChatMessageVH, position: Int) {
        // Remember which item the user started manually
        if (holder is VideoMessageViewHolder) {
            val view = holder.getPlayerView() as? PlayerView
            // A new dispatcher object is installed on every bind so its callback captures the
            // holder being bound. All calls are forwarded to the shared dispatcher.
            view?.setControlDispatcher(object : DefaultControlDispatcher() {
                override fun dispatchSetShuffleModeEnabled(player: Player, shuffleModeEnabled: Boolean): Boolean {
                    return dispatcher.dispatchSetShuffleModeEnabled(player, shuffleModeEnabled)
                }
                override fun dispatchSetPlayWhenReady(player: Player, playWhenReady: Boolean): Boolean {
                    val result = dispatcher.dispatchSetPlayWhenReady(player, playWhenReady)
                    if (result) {
                        // Only a successful dispatch updates the marker: pausing clears it to -1,
                        // and playing stores the holder's currentPosition.
                        manualItem.set(if (!playWhenReady) -1 else holder.currentPosition)
                    }
                    return result
                }
                override fun dispatchSeekTo(player: Player, windowIndex: Int, positionMs: Long): Boolean {
                    return dispatcher.dispatchSeekTo(player, windowIndex, positionMs)
                }

                override fun dispatchSetRepeatMode(player: Player, repeatMode: Int): Boolean {
                    return dispatcher.dispatchSetRepeatMode(player, repeatMode)
                }
            })
        }
        if (this.data!=null){
            // BIND ITEM
            holder.setMessage(this.data!!, position)
        }
    }
    fun getMessageByID(messageID: String): Pair<Int, ChatMessage?> {
        // Scans the whole list; the index and message are returned only for exactly one match. No
        // match or duplicate IDs both give Pair(-1, null).
        val items = data?.filter { it.messageID == messageID }
        if (items != null && items.size == 1) {
            val ms = items[0]; return Pair(data!!.indexOf(ms), ms)
        } else
            return Pair(-1, null)
    }
}
