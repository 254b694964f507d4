/*
 * Mirrors ExoPlayer state changes of a feed video onto the views of its VideoPostViewHolder. While
 * buffering, it shows the progress layout with the buffered percentage and hides the play button.
 * When ready, it hides progress and shows the play button and thumbnail only while playback is
 * paused. Errors set the holder's playbackFailed flag, which blocks the fullscreen tap.
 */
package app.adapters;

import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ExoPlaybackException;

import rs.fensaria.highlanders_app.utility.Logger;

import us.highlanders.app.R;

class FeedPlayerListener implements Player.EventListener {

    final VideoPostViewHolder holder;

    FeedPlayerListener(VideoPostViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        switch (playbackState) {
            // buffering
            case Player.STATE_BUFFERING:
                // The percentage is read once, when the state switches to buffering, and is not
                // refreshed while buffering continues.
                holder.getProgressMessage().setText(holder.getPlayerView().getContext().getString(R.string.buffering_video_perc, String.valueOf(holder.getPlayerView().getBufferedPercentage())));
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressLayout.setVisibility(View.VISIBLE);
                holder.getPlayButton().setVisibility(View.GONE);
                break;

            // ready
            case Player.STATE_READY:
                holder.progressLayout.setVisibility(View.GONE);
                holder.getPlayButton().setVisibility(playWhenReady ? View.GONE : View.VISIBLE);
                holder.thumbnailLayout.setVisibility(playWhenReady ? View.GONE : View.VISIBLE);
                break;
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Only the spinner is hidden, so the error text stays visible in the progress layout.
        holder.playbackFailed = true;
        holder.progressBar.setVisibility(View.GONE);
        holder.getProgressMessage().setText(R.string.error_playback_video);
        Logger.error("ExoPlayer in FEED", "ERROR: " + error.getMessage());
    }
}
