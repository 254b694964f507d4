/*
 * Turns ringer-mode broadcasts into the app-wide HLApp.ringerEnabled and HLApp.vibrateEnabled
 * flags, which playOnce checks before playing. On the initial sticky broadcast the current mode is
 * read from AudioManager; later broadcasts carry it in the intent extra.
 */
package rs.fensaria.highlanders_app.utility

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import rs.fensaria.highlanders_app.base.HLApp

class RingerModeReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (isInitialStickyBroadcast) {
            applyRingerMode((context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.ringerMode ?: -1)
        } else if (intent != null) {
            applyRingerMode(intent.extras?.getInt("android.media.EXTRA_RINGER_MODE") ?: -1)
        }
    }

    private fun applyRingerMode(ringerMode: Int) {
        var ringerEnabled: Boolean
        var vibrateEnabled: Boolean
        // Any unrecognised value, including the -1 fallback used when the audio service or extra
        // is missing, enables both ringer and vibration, the same as normal mode.
        when (ringerMode) {
            AudioManager.RINGER_MODE_SILENT -> {
                ringerEnabled = false
                vibrateEnabled = false
            }
            AudioManager.RINGER_MODE_VIBRATE -> {
                ringerEnabled = false
                vibrateEnabled = true
            }
            AudioManager.RINGER_MODE_NORMAL -> {
                ringerEnabled = true
                vibrateEnabled = true
            }

            else -> {
                ringerEnabled = true
                vibrateEnabled = true
            }
        }
        // Both flags are written together, overwriting whatever the previous broadcast set.
        HLApp.ringerEnabled = ringerEnabled
        HLApp.vibrateEnabled = vibrateEnabled
    }
}
