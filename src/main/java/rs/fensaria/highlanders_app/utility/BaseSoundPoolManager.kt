package rs.fensaria.highlanders_app.utility

import android.content.Context
import android.media.AudioManager
import android.media.SoundPool
import rs.fensaria.highlanders_app.base.HLApp

/**
 * Base class that manages SoundPool internal functionalities.
 *
 * Once init() is called, the instance can be used to play passed sounds only.
 *
 * It reads the music stream volume on init() and plays sounds only while the ringer allows them.
 *
 * A SoundPool.OnLoadCompleteListener interface has been exposed to allow extending classes to handle special cases.
 * If none implemented by extending class, a default one is used.
 */
open class BaseSoundPoolManager(val context: Context, private val sounds: Array<Int>?, private val loadListener: SoundPool.OnLoadCompleteListener?) {

    /**
     * Variables that handle volume.
     */
    private var volume: Float = 0f
    private var actualVolume: Float = 0f
    private var maxVolume: Float = 0f

    /**
     * Both arrays are sized to sounds, so an index found in sounds is valid here too.
     */
    private val soundsLoaded: Array<Boolean?> = arrayOfNulls(sounds?.size ?: 0)
    private val soundIds: Array<Int?> = arrayOfNulls(sounds?.size ?: 0)

    /**
     * One stream at most, so a new play may cut off a sound still playing.
     */
    private val soundPool by lazy {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder().setMaxStreams(1).build()
        } else {
            SoundPool(1, AudioManager.STREAM_SYSTEM, 0)
        }
    }

    open fun init() {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()

        // Guards the division; with a zero max the volume stays 0 and sounds play muted.
        if (maxVolume != 0f) {
            // For example, stream volume 5 of max 15 gives 0.33.
            volume = actualVolume / maxVolume
        }

        // A custom listener replaces this one, so soundsLoaded is then never set to true and
        // playOnce plays nothing.
        soundPool.setOnLoadCompleteListener(loadListener ?: SoundPool.OnLoadCompleteListener { soundPool, sampleId, status ->
            if (status == 0) {
                // Load ids are stored only after load() returns, so a completion arriving first is
                // not found and its sound stays unplayable.
                val pos = soundIds.indexOf(sampleId)
                if (pos > -1) {
                    soundsLoaded[pos] = true
                }
            }
        })

        if (sounds != null && sounds.isEmpty().not()) {
            sounds.indices.forEach {
                soundsLoaded[it] = false
                soundIds[it] = soundPool.load(context, sounds[it], 1)
            }
        }
    }

    /**
     * Plays the sound once, only if the ringer allows sounds and the sound has been loaded.
     */
    open fun playOnce(toneId: Int) {
        // Checked on every call, so ringer changes apply without calling init() again.
        if (HLApp.ringerEnabled) {
            if (sounds != null && sounds.isEmpty().not()) {
                // toneId is a resource id from sounds, not a SoundPool sample id.
                val position = sounds.indexOf(toneId)
                if (position > -1) {
                    if (soundsLoaded[position] == true) {
                        soundIds[position]?.let {
                            soundPool.play(it, volume, volume, 1, 0, 1f)
                        }
                    }
                }
            }
        }
    }

    companion object {
        private val TAG = BaseSoundPoolManager::class.simpleName
    }
}
