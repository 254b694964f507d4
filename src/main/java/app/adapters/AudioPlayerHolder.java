/*
 * Plays the audio attached to a timeline post inside a recycled row, with a Lottie wave animation
 * that follows play and pause. Tapping play picks a source (cached media first, then the post's
 * content string) and hands the player, the control views, the saved playback position and the
 * saved wave frame to an audio task from ImageLoader. Tapping the pause area pauses the player and
 * records both position and frame, so the next play resumes from there. bindPost clears that saved
 * state for each new post, and other code can read or replace the player and read the last load
 * task.
 */
package app.adapters;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineFragment;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineContract;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.models.Post;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.cache.AudioVideoCache;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;
import rs.fensaria.highlanders_app.utility.image.MediaType;

import us.highlanders.app.R;

public class AudioPlayerHolder extends PostHolder {

    private LottieAnimationView waveAnimation;

    private LottieComposition waveComposition;

    private View playButton, pauseButton, progressLayout, pauseLayout;

    /**
     * Last task started by startPlayback, kept so getLoadTask can hand it out.
     */
    private AsyncTask loadTask;

    private Object source;

    /**
     * Wave frame and player position captured on pause. Both start at 0, go back to 0 in bindPost,
     * and are passed to the audio task by startPlayback.
     */
    private int savedFrame = 0;
    private int playbackPosition;

    private boolean playRequested = false;


    /**
     * Created with the holder. setPlayer may replace it, even with null; startPlayback then
     * creates a new one, and isPlaying and savePosition check for null.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();


    AudioPlayerHolder(View v, TimelineFragment parent, TimelineContract presenter) {
        super(v, parent, presenter);

        this.waveAnimation = v.findViewById(R.id.wave3);

        // The shared wave composition is only taken when the holder has a host activity; without
        // one, no composition is set on the animation.
        if (this.getHostActivity() != null) {
            this.waveComposition = HLApp.audioWaveComposition;
        }

        if (this.waveAnimation != null && this.waveComposition != null)
            this.waveAnimation.setComposition(this.waveComposition);

        this.playButton = v.findViewById(R.id.play_btn);
        this.pauseButton = v.findViewById(R.id.pause_btn);
        this.progressLayout = v.findViewById(R.id.progress_layout);
        this.pauseLayout = v.findViewById(R.id.pause_layout);

        this.playButton.setOnClickListener(this);
        this.pauseLayout.setOnClickListener(this);

        // Hands the play button and the pause area to the base holder's control fields.
        playControlView = this.playButton;
        pauseControlView = this.pauseLayout;
    }


    @Override
    public void bindPost(Post post) {
        super.bindPost(post);

        this.playButton.setVisibility(View.VISIBLE);
        this.pauseButton.setVisibility(View.GONE);
        this.progressLayout.setVisibility(View.GONE);
        // Rewinds the wave and the playback so a recycled row doesn't show or resume the previous
        // post's progress.
        this.waveAnimation.setFrame(0);
        this.savedFrame = 0;
        this.playbackPosition = 0;
    }

    private void startPlayback() {
        Object mediaSource = AudioVideoCache.Companion
                .getInstance(fragment.getContext())
                .getMedia(currentPost.getContent(), MediaType.AUDIO);

        // Example: with nothing cached and valid content, the content string itself becomes the
        // source handed to the audio task.
        this.source = (mediaSource != null) ? mediaSource : (AppUtils.isStringValid(currentPost.getContent()) ? currentPost.getContent() : "");

        // Falls back to a fresh player when none is set, kept on the holder so pause and stop
        // reach it.
        MediaPlayer mp = this.mediaPlayer;
        if (mp == null)
            mp = this.mediaPlayer = new MediaPlayer();

        // The task gets the saved position and frame so playback continues where the last pause
        // left it.
        this.loadTask = ImageLoader.createAudioTask(mp, this.playButton, this.pauseButton, this.progressLayout,
                        this.playbackPosition, this.waveAnimation, this.savedFrame)
                .execute(this.source);

        // A frame of 0 means nothing was paused since the last bind, so the wave is only moved and
        // resumed when a frame was saved.
        if (this.savedFrame != 0) {
            this.waveAnimation.setFrame(savedFrame);
            this.waveAnimation.resumeAnimation();
        }

        this.pauseButton.setVisibility(View.VISIBLE);
        this.pauseLayout.setVisibility(View.VISIBLE);
    }


    MediaPlayer getPlayer() {
        return this.mediaPlayer;
    }

    public AsyncTask getLoadTask() {
        return this.loadTask;
    }


    void savePosition() {
        if (this.mediaPlayer != null)
            this.playbackPosition = this.mediaPlayer.getCurrentPosition();
    }


    public boolean isPlaying() {
        return this.mediaPlayer != null && this.mediaPlayer.isPlaying();
    }


    public void setPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (!clicksEnabled)
            return;

        // Both controls do nothing when the post has no valid content string.
        if (v.getId() == R.id.play_btn) {
            if (AppUtils.isStringValid(currentPost.getContent())) {
                startPlayback();
            }
        } else if (v.getId() == R.id.pause_layout) {
            if (AppUtils.isStringValid(currentPost.getContent())) {
                // Pausing only happens while the player reports playing; a tap while loading or
                // stopped changes nothing.
                if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                    // on playback pause
                    this.mediaPlayer.pause();
                    this.savePosition();
                    this.pauseLayout.setVisibility(View.GONE);
                    this.pauseButton.setVisibility(View.GONE);
                    this.playRequested = false;

                    this.playButton.setVisibility(View.VISIBLE);
                    this.waveAnimation.pauseAnimation();

                    // Read after the animation is paused, so the next startPlayback resumes the
                    // wave at this same frame.
                    this.savedFrame = this.waveAnimation.getFrame();
                }
            }
        }
    }
}
