/*
 * Wraps a player view whose built-in controls are switched off, and passes playback calls on to
 * whatever player is attached. Each call first checks for a null player. Until a player is set,
 * and again after release clears it, calls do nothing or return false or zero.
 */
package rs.fensaria.highlanders_app.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

/**
 * An ExoPlayer view without playback controls, with the player calls of the feed's video rows.
 */
public class PlayerViewNoController extends PlayerView {

    public PlayerViewNoController(Context context) {
        this(context, null);
    }

    public PlayerViewNoController(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set here so it holds for both constructors, since the one-argument form delegates to
        // this one.
        setUseController(false);
    }

    /**
     * True once a player with media is set (ImageLoader.loadVideo).
     */
    public boolean hasMedia() {
        return getPlayer() != null;
    }

    public boolean isPrepared() {
        // Any state other than idle (buffering, ready or ended) counts as prepared.
        return getPlayer() != null && getPlayer().getPlaybackState() != Player.STATE_IDLE;
    }

    public boolean isPlaying() {
        return getPlayer() != null && getPlayer().isPlaying();
    }

    public void setPlaying(boolean playing) {
        if (getPlayer() != null)
            getPlayer().setPlayWhenReady(playing);
    }

    public void pause() {
        setPlaying(false);
    }

    /**
     * Plays on, muted or with sound.
     */
    public void resume(boolean muted) {
        // Volume is set only on a SimpleExoPlayer, since the base Player interface has no volume
        // call; other players resume at their current volume.
        if (getPlayer() instanceof SimpleExoPlayer)
            ((SimpleExoPlayer) getPlayer()).setVolume(muted ? 0f : 1f);
        setPlaying(true);
    }

    public long getCurrentPosition() {
        return getPlayer() != null ? getPlayer().getCurrentPosition() : 0;
    }

    public int getBufferedPercentage() {
        return getPlayer() != null ? getPlayer().getBufferedPercentage() : 0;
    }

    public void release() {
        if (getPlayer() != null) {
            getPlayer().release();
            // Detaching after release makes hasMedia report false and turns later calls into
            // no-ops.
            setPlayer(null);
        }
    }
}
