// Stand-in for Toro's im.ene.toro.exoplayer.ExoPlayerViewHelper (Toro is not served here): plays
// one Uri in the ToroPlayer's PlayerView with the served ExoPlayer's SimpleExoPlayer, made on
// initialize and dropped on release, keeping the resume position in between.
package im.ene.toro.exoplayer;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

import im.ene.toro.ToroPlayer;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.media.VolumeInfo;
import im.ene.toro.widget.Container;

public class ExoPlayerViewHelper {

    private final ToroPlayer player;
    private final Uri uri;
    private final List<Playable.EventListener> listeners = new ArrayList<>();
    private PlaybackInfo playbackInfo = new PlaybackInfo();
    private SimpleExoPlayer exoPlayer;

    public ExoPlayerViewHelper(ToroPlayer player, Uri uri) {
        this.player = player;
        this.uri = uri;
    }

    public void addEventListener(Playable.EventListener listener) {
        listeners.add(listener);
        if (exoPlayer != null) exoPlayer.addListener(listener);
    }

    public void initialize(Container container, PlaybackInfo playbackInfo) {
        if (playbackInfo != null) this.playbackInfo = playbackInfo;
        if (exoPlayer == null) {
            Context context = player.getPlayerView().getContext();
            // A fresh SimpleExoPlayer is built whenever none exists, and release() frees it
            // outright. Toro itself takes players from a pool kept for its ExoCreator and hands
            // them back to that pool on release.
            exoPlayer = new SimpleExoPlayer.Builder(context).build();
            for (Playable.EventListener listener : listeners) exoPlayer.addListener(listener);
            ((PlayerView) player.getPlayerView()).setPlayer(exoPlayer);
            exoPlayer.setMediaItem(MediaItem.fromUri(uri));
            exoPlayer.prepare();
        }
        VolumeInfo volume = this.playbackInfo.getVolumeInfo();
        exoPlayer.setVolume(volume.isMute() ? 0f : volume.getVolume());
        exoPlayer.seekTo(this.playbackInfo.getResumeWindow(), this.playbackInfo.getResumePosition());
    }

    public void play() {
        if (exoPlayer != null) exoPlayer.setPlayWhenReady(true);
    }

    public void pause() {
        if (exoPlayer != null) exoPlayer.setPlayWhenReady(false);
    }

    public boolean isPlaying() {
        return exoPlayer != null && exoPlayer.getPlayWhenReady();
    }

    public PlaybackInfo getLatestPlaybackInfo() {
        if (exoPlayer != null) {
            VolumeInfo volume = playbackInfo.getVolumeInfo();
            playbackInfo = new PlaybackInfo(exoPlayer.getCurrentWindowIndex(), Math.max(0, exoPlayer.getCurrentPosition()));
            playbackInfo.setVolumeInfo(volume);
        }
        return playbackInfo;
    }

    public void release() {
        if (exoPlayer == null) return;
        getLatestPlaybackInfo();
        ((PlayerView) player.getPlayerView()).setPlayer(null);
        exoPlayer.release();
        exoPlayer = null;
    }
}
