// Stand-in for Toro's im.ene.toro.exoplayer.Playable (Toro is not served here): only its listener
// types, which are ExoPlayer's own Player.Listener.
package im.ene.toro.exoplayer;

import com.google.android.exoplayer2.Player;

public interface Playable {

    interface EventListener extends Player.Listener {}

    /** Does nothing on any event; override the ones wanted. */
    class DefaultEventListener implements EventListener {}
}
