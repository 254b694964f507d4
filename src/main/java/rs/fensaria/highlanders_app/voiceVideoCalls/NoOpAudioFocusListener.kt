/*
 * Audio focus listener that accepts every focus change and does nothing.
 */
package rs.fensaria.highlanders_app.voiceVideoCalls

import android.media.AudioManager

object NoOpAudioFocusListener : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) = Unit
}
