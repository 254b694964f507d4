/*
 * Plays call audio: a looping waiting tone and a one-shot error sound from a single-stream
 * SoundPool, and, for incoming calls, the default ringtone through a looping MediaPlayer plus
 * vibration. Construction reads the music stream volume, builds the ringtone player for incoming
 * use and starts loading both pool samples. Loading finishes asynchronously in onLoadComplete. A
 * playRinging call that arrives before loading ends is remembered in pendingWaiting and replayed
 * from there. release frees both players and clears the shared instance, so the next obtain builds
 * a fresh one.
 */
package rs.fensaria.highlanders_app.voiceVideoCalls

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.SoundPool
import android.os.Build
import rs.fensaria.highlanders_app.base.HLApp
import rs.fensaria.highlanders_app.utility.AppUtils
import rs.fensaria.highlanders_app.utility.BaseSoundPoolManager
import rs.fensaria.highlanders_app.utility.DateUtils
import rs.fensaria.highlanders_app.voiceVideoCalls.tmp.VoiceVideoUsageType
import us.highlanders.app.R

/**
 * Shared through obtain; the usage type fixed at first creation applies until release clears the
 * instance.
 */
class CallSoundPlayer private constructor(context: Context, private val usageType: VoiceVideoUsageType) :
    BaseSoundPoolManager(context, null, null),
    SoundPool.OnLoadCompleteListener {

    private var mediaPlayer: MediaPlayer? = null //ringtone player

    private var maxVolume: Float = 0f
    private var actualVolume: Float = 0f
    private var volume: Float = 0f

    private var waitingToneId: Int = 0 //waiting tone
    private var errorSoundId: Int = 0 //call error sound

    /**
     * Stream ID returned by the looping play, needed later to stop that exact stream in
     * stopRinging.
     */
    private var waitingToneStream: Int = 0

    private var loaded: Boolean = false
    private var playingWaiting: Boolean = false

    private var playingError: Boolean = false

    private var playingRingtone: Boolean = false

    /**
     * Set when the waiting tone is requested before its sample has loaded; onLoadComplete then
     * plays it, and stopRinging cancels it.
     */
    private var pendingWaiting: Boolean = false

    /**
     * Created on first use, which is the listener registration in init; with one stream at most, a
     * new sound can displace the one playing.
     */
    private val soundPool by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val soundPoolBuilder =  SoundPool.Builder()
            soundPoolBuilder.setMaxStreams(1)
            soundPoolBuilder.build()
        } else {
            SoundPool(1, AudioManager.STREAM_MUSIC, 0)
        }
    }

    init {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
        // Pool gain is the current level over the maximum: level 6 of 15 gives 0.4, and a maximum
        // of 0 leaves the gain at 0.
        if (maxVolume != 0f)
            volume = actualVolume / maxVolume

        // Only incoming calls get a ringtone player; otherwise mediaPlayer stays null and the
        // ringtone branches do nothing.
        if (usageType == VoiceVideoUsageType.INCOMING) {
            mediaPlayer = if (AppUtils.hasLollipop()) {
                val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_RING)
                    .build()

                // Ringtone usage on the legacy ring stream ties playback to the ringer volume;
                // create returns null if the player cannot be prepared, hence the null-safe uses
                // below.
                MediaPlayer.create(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), null,
                    audioAttributes, audioManager.generateAudioSessionId())
            } else {
                MediaPlayer.create(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            }
            // Loops until stopRinging or release stops it.
            mediaPlayer?.isLooping = true
        }

        soundPool.setOnLoadCompleteListener(this)

        waitingToneId = soundPool.load(context, R.raw.ring_tone, 1)
        errorSoundId = soundPool.load(context, R.raw.call_error, 1)
    }


    /**
     * Play the error audio stream, once.
     */
    fun playError() {
        // The guard makes the error sound play at most once per instance, since the flag is never
        // reset.
        if (!playingError) {
            playingError = true
            stopRinging()
            // Loop count 0 plays the sample once, at priority 1 and normal rate.
            soundPool.play(
                errorSoundId,
                volume,
                volume,
                1,
                0,
                1.0f
            )
        }
    }

    /**
     * Unload all sound and release the sound media player.
     */
    fun release() {

        soundPool.unload(waitingToneId)
        soundPool.unload(errorSoundId)
        soundPool.release()



        // Pause before stop when playing, then release and null the player so later calls skip it.
        if (mediaPlayer != null) {
            if (mediaPlayer!!.isPlaying) {
                mediaPlayer!!.pause()
            }
            mediaPlayer!!.stop()
            mediaPlayer!!.release()
            mediaPlayer = null
        }

        instance = null
    }

    /**
     * Stop all audio stream.
     */
    fun stopRinging() {
        // Cancels a start still waiting on sample load, so a late onLoadComplete does not begin
        // the tone.
        pendingWaiting = false
        // For an outgoing call with the waiting tone playing, only that stream stops and the
        // vibration is left unchanged.
        if (playingWaiting && usageType == VoiceVideoUsageType.OUTGOING) {
            soundPool.stop(waitingToneStream)
            playingWaiting = false
        } else {
            if (playingRingtone) {
                mediaPlayer?.also {mp ->
                    mp.stop()
                    playingRingtone = false
                }
            }
            DateUtils.vibrateRinging(context, true)
        }
    }

    override fun onLoadComplete(soundPool: SoundPool, sampleId: Int, status: Int) {
        // Status 0 means the sample loaded; a failed load leaves loaded and pendingWaiting
        // unchanged.
        if (status == 0) {
            loaded = true
            // Only the waiting tone sample, on an outgoing call, can start a deferred play.
            if (sampleId == waitingToneId && usageType == VoiceVideoUsageType.OUTGOING) {
                if (pendingWaiting) {
                    playRinging(context)
                    pendingWaiting = false
                }
            }
        }
    }

    /**
     * Play the waiting audio stream or ringtone according to VoiceVideoUsageType set.
     */
    fun playRinging(context: Context) {
        if (usageType == VoiceVideoUsageType.OUTGOING) {
            // A repeat call while the tone plays only sets pendingWaiting, which stopRinging later
            // clears.
            if (loaded && !playingWaiting) {
                // Loop -1 repeats the tone until soundPool.stop is called with this stream ID.
                waitingToneStream = soundPool.play(
                    waitingToneId,
                    volume,
                    volume,
                    1,
                    -1,
                    1.0f
                )
                playingWaiting = true
            } else {
                pendingWaiting = true
            }
        } else {

            // Ringtone and vibration are each gated by their own app-wide setting, so either may
            // run without the other.
            if (HLApp.ringerEnabled && mediaPlayer != null) {
                mediaPlayer?.also { mp ->
                    mp.start()
                    playingRingtone = true
                }
            }

            if (HLApp.vibrateEnabled) {
                DateUtils.vibrateRinging(context)
            }
        }
    }

    /* Singleton instance */
    companion object {
        private var instance: CallSoundPlayer? = null

        /**
         * The first caller's context builds the instance; later callers get that same object
         * whatever they pass, until release.
         */
        fun obtain(context: Context, usageType: VoiceVideoUsageType): CallSoundPlayer{
            if (instance == null){
                instance = CallSoundPlayer(context, usageType)
            }
            return instance as CallSoundPlayer
        }
    }
}
