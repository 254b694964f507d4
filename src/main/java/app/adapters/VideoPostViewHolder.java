/*
 * Feed holder for video posts that shows a thumbnail with a play button and plays the video inline
 * in a PlayerViewNoController. bindPost sets the thumbnail and the initial play and progress
 * visibility. A play tap or autoplayIfVisible both go through playVideo. playVideo resolves the
 * media from AudioVideoCache or the post content and loads it with a FeedPlayerListener that
 * updates these views as the player state changes. A confirmed single tap opens
 * VideoViewActivityExoAuto with the saved position and playing state. mediaSource and
 * savedPosition are not reset by bindPost.
 */
package app.adapters;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.exoplayer2.video.VideoListener;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.VideoViewActivityExoAuto;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineContract;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineFragment;
import rs.fensaria.highlanders_app.models.Post;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.cache.AudioVideoCache;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;
import rs.fensaria.highlanders_app.utility.image.MediaType;
import rs.fensaria.highlanders_app.widgets.PlayerViewNoController;

import us.highlanders.app.R;

public class VideoPostViewHolder extends PostHolder implements VideoListener {

    PlayerViewNoController playerView;
    View thumbnailLayout, playButton, progressLayout, progressBar;
    TextView progressMessage;
    private ImageView thumbnail;
    /**
     * This holds either a cached media object or the post's content string. Once set, it is reused
     * by every later playVideo call unless setMediaSource replaces it.
     */
    private Object mediaSource;
    /**
     * FeedPlayerListener sets this on a playback error. While it is true, a single tap no longer
     * opens fullscreen.
     */
    boolean playbackFailed = false;
    /**
     * This is the position last read from the player. It is used as the start point for the next
     * inline load and is sent to fullscreen.
     */
    private long savedPosition;
    private boolean wasPlaying;
    private AsyncTask loadTask;

    VideoPostViewHolder(View v, TimelineFragment fragment, TimelineContract callback) {
        super(v, fragment, callback);

        // retrieve layout views
        this.playerView = v.findViewById(R.id.video_view);
        this.thumbnail = v.findViewById(R.id.video_view_thumbnail);
        this.thumbnailLayout = v.findViewById(R.id.video_view_thumbnail_layout);
        this.playButton = v.findViewById(R.id.play_btn);
        this.progressLayout = v.findViewById(R.id.progress_layout);
        this.progressBar = progressLayout.findViewById(R.id.progress);
        this.progressMessage = progressLayout.findViewById(R.id.progress_message);
        this.progressMessage.setText(R.string.buffering_video);

        // set click listener
        this.playButton.setOnClickListener(this);

        // The play button is handed to PostHolder through its playControlView field.
        playControlView = this.playButton;
    }

    private boolean shouldAutoplay() {
        // All four conditions must hold: the user allows feed autoplay, the fragment exists, the
        // fragment is visible, and the stored position still equals the adapter position, so a
        // holder rebound to another row does not start.
        return getHostActivity().getCurrentUser().feedAutoplayAllowed(getHostActivity()) && fragment != null && fragment.getUserVisibleHint() && position.intValue() == super.getAdapterPosition();
    }

    public PlayerViewNoController getPlayerView() {
        return playerView;
    }

    View getPlayButton() {
        return playButton;
    }

    AsyncTask getLoadTask() {
        return loadTask;
    }

    TextView getProgressMessage() {
        return progressMessage;
    }

    public ImageView getThumbnail() {
        return thumbnail;
    }

    private void bindThumbnail() {
        // Fit-scale posts get wrap-content height, FIT_CENTER and the post's own background
        // colour. Other posts fill the frame with CENTER_CROP on a divider-coloured background.
        thumbnail.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                currentPost.doesMediaWantFitScale() ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        thumbnail.setScaleType(currentPost.doesMediaWantFitScale() ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        thumbnailLayout.setBackgroundColor(currentPost.doesMediaWantFitScale()
                ? currentPost.getBackgroundColor(fragment.getResources())
                : AppUtils.getColor(fragment.getResources(),
                R.color.divider_on_white));
        ImageLoader.loadImage(getHostActivity(),
                AppUtils.isStringValid(currentPost.getVideoThumbnail())
                        ? currentPost.getVideoThumbnail() : "",
                currentPost.doesMediaWantFitScale() ? RequestOptions.fitCenterTransform() : RequestOptions.centerCropTransform(),
                -1, -1, thumbnail);
    }

    private void openFullscreen() {
        contract.refresh();

        // A video playing inline hands on its current position.
        wasPlaying = isPlaying();
        // The position is saved only while playing. When paused, savedPosition keeps its last
        // value, and wasPlaying sends false.
        if (wasPlaying) savePosition();

        Intent intent = new Intent(getHostActivity(), VideoViewActivityExoAuto.class);
        intent.putExtra("extra_param_1", currentPost.getContent());
        intent.putExtra("extra_param_2", currentPost.getVideoThumbnail());
        // The transition name is the one bindPost set from the post content.
        intent.putExtra("extra_param_3", ViewCompat.getTransitionName(playerView));
        intent.putExtra("extra_param_4", savedPosition);
        intent.putExtra("extra_param_5", wasPlaying);
        intent.putExtra("extra_param_6", currentPost.getId());
        intent.putExtra("extra_param_7", false);
        mainView.getContext().startActivity(intent);
    }

    void autoplayIfVisible() {
        if (shouldAutoplay() && playerView != null) {
            // Media that is already loaded is resumed at once. Otherwise a full load runs through
            // playVideo with the autoplay delay.
            if (playerView.hasMedia()) {
                playerView.resume(true);
            } else {
                playVideo(true);
            }
        }
    }

    void savePosition() {
        if (playerView != null) {
            // The snapshot is kept for the next playVideo load and for openFullscreen.
            savedPosition = playerView.getCurrentPosition();
        }
    }

    public boolean isPlaying() {
        return playerView.isPlaying();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (clicksEnabled) {
            if (v.getId() == R.id.play_btn) {
                // with autoplay on, the player also receives a media play key event
                if (shouldAutoplay()) {
                    playerView.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
                }
                // A manual play always uses zero delay. See playVideo.
                playVideo(false);
            }
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Fullscreen opens only when PostHolder confirms the tap and playback has not failed.
        // Otherwise false is returned so the event stays unhandled.
        if (super.onSingleTapConfirmed(e) && !playbackFailed) {
            openFullscreen();
            return true;
        }

        return false;
    }

    /**
     * Plays media in the inner player
     */
    private void playVideo(boolean auto) {
        // This does nothing if the holder has been rebound to a different row than the one it
        // stored.
        if (playerView != null && position.intValue() == super.getAdapterPosition()) {

            // The thumbnail is shown only when starting from the beginning. A saved position
            // resumes without it.
            if (savedPosition <= 0) {
                thumbnail.setVisibility(View.VISIBLE);
            }

            // automatic playback starts after a delay
            long playbackDelay = auto ? 700 : 0;

            // get media source from cache if possible
            if (mediaSource == null) {
                mediaSource = AudioVideoCache.Companion.getInstance(fragment.getContext()).getMedia(currentPost.getContent(), MediaType.VIDEO);
            }

            // get uri from model if nothing has been loaded yet
            if (mediaSource == null) {
                // On a cache miss the post content is used and the delay is dropped. For example,
                // autoplay with cached media waits 700, autoplay on a cache miss waits 0, and a
                // manual play waits 0.
                mediaSource = AppUtils.isStringValid(currentPost.getContent()) ? currentPost.getContent() : "";
                playbackDelay = 0;
            }

            // The lambda needs an effectively final copy of the delay.
            long finalPlaybackDelay = playbackDelay;
            playerView.postDelayed(() -> {

                // The progress layout is shown up front only for autoplay on a cache miss. In
                // every other case it is hidden, and FeedPlayerListener shows it once buffering
                // starts.
                if (auto && finalPlaybackDelay <= 0) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.VISIBLE);
                } else {
                    progressLayout.setVisibility(View.GONE);
                }

                // The first run loads the source with the saved start position and a new listener.
                // Later runs resume the already loaded media.
                if (!playerView.hasMedia()) {
                    ImageLoader.loadVideo(playerView.getContext(), playerView, mediaSource, true,
                            currentPost.doesMediaWantFitScale(), true, savedPosition, new FeedPlayerListener(this));

                } else {
                    playerView.resume(false);
                }
            }, playbackDelay);

            playButton.post(() -> playButton.setVisibility(View.GONE));
        }
    }

    @Override
    public void bindPost(Post t) {
        super.bindPost(t);

        // While a video is playing, its controls are left alone. Otherwise, autoplay shows
        // progress in place of the play button.
        if (!isPlaying()) {
            if (shouldAutoplay()) {
                playButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.VISIBLE);

            } else {
                playButton.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
            }
        }

        if (AppUtils.hasLollipop()) {
            // setTransitionName needs API 21, so the call is guarded.
            playerView.setTransitionName(currentPost.getContent());
        }

        bindThumbnail();
    }

    void setPlaybackFailed(boolean playbackFailed) {
        // This lets the adapter clear or set the failure flag, which controls whether a tap opens
        // fullscreen.
        this.playbackFailed = playbackFailed;
    }

    public void setMediaSource(Object mediaSource) {
        this.mediaSource = mediaSource;
    }
}
