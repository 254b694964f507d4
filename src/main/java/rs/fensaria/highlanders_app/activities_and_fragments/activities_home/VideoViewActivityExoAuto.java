/*
 * Full-screen video player screen that takes the video URL, thumbnail URL, transition name, resume
 * position, post or message id and share flag from the launching intent, and plays a cached Uri
 * for that URL when the media cache holds one. onCreate shows the thumbnail over the player,
 * builds an ExoPlayer through createPlayer and calls start. onPause releases the player and
 * onResume builds a new one, with resumePosition carrying the spot across through pause and start.
 * Player state callbacks drive the buffering message and hide the thumbnail once playback is
 * ready, and back or close returns the current position to the caller.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.exoplayer2.ui.PlayerView;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.ExoPlaybackException;

import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.Logger;
import rs.fensaria.highlanders_app.utility.cache.AudioVideoCache;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;
import rs.fensaria.highlanders_app.utility.image.MediaType;
import rs.fensaria.highlanders_app.utility.image.ShareHelper;

import us.highlanders.app.R;

/**
 * activity used to view videos
 */
public class VideoViewActivityExoAuto extends BaseActivity implements Player.EventListener, ShareHelper.ShareableProvider {

    /**
     * Used as the log tag when unregistering the receiver fails in onStop.
     */
    public static final String TAG = VideoViewActivityExoAuto.class.getCanonicalName();
    private PlayerView playerView;
    /**
     * Null from releasePlayer until onResume builds a new one, so every method that uses it checks
     * for null first.
     */
    private SimpleExoPlayer player;
    /**
     * Set only when the media cache returns a Uri for videoUrl; createPlayer prefers it over the
     * raw URL.
     */
    private Uri videoUri;
    private String videoUrl, thumbnailUrl, transitionName;
    private boolean shareEnabled;
    private View progressView;
    private ImageView thumbnailView;
    private View thumbnailLayout;
    private View placeholderView;
    private TextView progressMessage;

    private boolean playWhenReady;
    /**
     * Position in milliseconds, taken from the intent or saved by pause; start seeks here whenever
     * it is above zero.
     */
    private long resumePosition;
    private String postOrMessageId;

    private View closeButton;
    private ShareHelper shareHelper;
    private IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private NoisyReceiver noisyReceiver = new NoisyReceiver();
    /**
     * Top system window inset, recorded only by the Pie-and-later insets listener; otherwise it
     * stays 0 and applyPadding gives the close button no extra top margin.
     */
    private int topInset = 0;
    /**
     * Set when playback reaches its end so that later buffering does not bring the progress view
     * back.
     */
    private boolean ended = false;

    private class NoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Headset plug events also pause playback, but only when
            // AppUtils.hasLollipop() is true.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) ||
                    AppUtils.hasLollipop() && Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // The broadcast can arrive after releasePlayer has cleared the player.
                if (player != null) {
                    player.setPlayWhenReady(false);
                }
            }
        }
    }

    /**
     * Pushes the close button below the status bar or cutout by the recorded inset and pads it on
     * every side by the activity margin; it runs from onResume and from the insets listener.
     */
    private void applyPadding() {
        int padding = getResources().getDimensionPixelSize(R.dimen.activity_margin);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) closeButton.getLayoutParams();
        params.topMargin = topInset;
        closeButton.setLayoutParams(params);
        closeButton.setPaddingRelative(padding, padding, padding, padding);
    }

    @Override
    public void afterOps() {

    }

    /**
     * Builds a player and prepares a progressive source, but does not start playback; callers
     * follow it with setPlayer and start.
     */
    private SimpleExoPlayer createPlayer() {
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(this).build();
        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        // audio attributes for the player
        final AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();
        attributesBuilder.setUsage(C.USAGE_MEDIA);
        attributesBuilder.setContentType(C.CONTENT_TYPE_MOVIE);
        // Passing true lets the player request and give up audio focus by itself.
        player.setAudioAttributes(attributesBuilder.build(), true);
        player.addListener(this);

        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(
                        this,
                        Util.getUserAgent(this, getString(R.string.app_name)));
        Uri resolved = videoUri == null ? Uri.parse(videoUrl) : videoUri;
        player.prepare(new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(resolved));
        return player;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Releasing before super.onPause frees the player whenever the screen leaves the
        // foreground; the pause inside releasePlayer saves the position that onResume later uses.
        releasePlayer();
        super.onPause();
    }

    @Override
    public View getProgressView() {
        return null;
    }

    /**
     * Each field changes only when its extra is present, so a missing resume position stays 0 and
     * playback begins at the start with the thumbnail showing.
     */
    protected void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("extra_param_1")) {
                videoUrl = intent.getStringExtra("extra_param_1");
            }
            if (intent.hasExtra("extra_param_2")) {
                thumbnailUrl = intent.getStringExtra("extra_param_2");
            }
            if (intent.hasExtra("extra_param_3")) {
                transitionName = intent.getStringExtra("extra_param_3");
            }
            if (intent.hasExtra("extra_param_4")) {
                resumePosition = intent.getLongExtra("extra_param_4", 0L);
            }
            if (intent.hasExtra("extra_param_5")) {
                boolean showCallToAction = intent.getBooleanExtra("extra_param_5", false);
            }
            if (intent.hasExtra("extra_param_6")) {
                postOrMessageId = intent.getStringExtra("extra_param_6");
            }
            if (intent.hasExtra("extra_param_7")) {
                shareEnabled = intent.getBooleanExtra("extra_param_7", false);
            }

            // The cache lookup is keyed on videoUrl, so it has to come after that extra has been
            // read.
            AudioVideoCache cache = AudioVideoCache.Companion.getInstance(this);
            Object cachedValue = cache.getMedia(videoUrl, MediaType.VIDEO);
            if (cachedValue instanceof Uri) {
                videoUri = (Uri) cachedValue;
            }
        }
    }

    @Override
    public String getUserID() {
        return currentUser.getId();
    }

    /**
     * pause runs first so that resumePosition is read while the player still exists, and clearing
     * the field tells onResume to build a new player.
     */
    public void releasePlayer() {
        pause();
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }



    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
            // A media play key starts playback and registers the noisy receiver again, so audio can
            // pause when output changes; a pause key or stop removes it.
            registerReceiver(noisyReceiver, noisyFilter);
            start();
            return true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            pause();
            try {
                // Android throws IllegalArgumentException for a receiver that is not registered,
                // for example when the pause key is pressed twice; the exception is caught so the
                // key is still consumed.
                unregisterReceiver(noisyReceiver);
            } catch (IllegalArgumentException e)  {
                e.printStackTrace();
            }

            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public int getBufferPercentage() {
        // Falls back to 0 when there is no player, which the buffering branch shows as 0 percent.
        return player != null ? player.getBufferedPercentage() : 0;
    }

    public long getCurrentPosition() {
        // Returns 0 once the player is released, so pause would then save 0 as the resume
        // position.
        return player != null ? player.getCurrentPosition() : 0L;
    }

    @Override
    public String getPostOrMessageID() {
        return postOrMessageId;
    }

    @Override
    public void onBackPressed() {
        Intent videoResult = new Intent();
        // Reads the position before finish, while the player still exists, and returns it in
        // milliseconds under the first extra key.
        videoResult.putExtra("extra_param_1", getCurrentPosition());
        setResult(RESULT_OK, videoResult);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view_exo_constr);

        setRootContent(R.id.root_content);
        setProgressIndicator(R.id.progress);

        View root = getWindow().getDecorView();
        // Sticky immersive mode hides the status and navigation bars, and a swipe shows them only
        // for a moment.
        root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setFullScreen(true);

        // On Pie and later the video may draw into short-edge cutouts; the listener falls back to
        // never using the cutout when the insets report none, then records the top inset and moves
        // the close button again.
        if (AppUtils.hasPie()) {
            final WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            findViewById(R.id.root_content).setOnApplyWindowInsetsListener((v, insets) -> {
                if (insets.getDisplayCutout() == null) {
                    attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
                    getWindow().setAttributes(attrs);
                }
                topInset = insets.getSystemWindowInsetTop();
                applyPadding();
                return insets.consumeDisplayCutout();
            });
        }

        readIntentExtras();

        thumbnailView = findViewById(R.id.video_view_thumbnail);
        placeholderView = findViewById(R.id.placeholder_background);
        thumbnailLayout = findViewById(R.id.video_view_thumbnail_layout);
        // A mid-video start skips the thumbnail; for example, 12000 hides it at once, while 0
        // keeps it until STATE_READY arrives with playWhenReady true.
        thumbnailLayout.setVisibility(resumePosition > 0L ? View.GONE : View.VISIBLE);
        ImageLoader.loadImage(
            this,
            thumbnailUrl,
            RequestOptions.fitCenterTransform(),
            0,
            0,
            new CustomViewTarget<ImageView, Drawable>(thumbnailView) {

                @Override
                protected void onResourceCleared(Drawable errorDrawable) {
                    placeholderView.setBackgroundColor(AppUtils.getColor(getResources(), R.color.divider_on_white));
                }

                @Override
                public void onLoadFailed(Drawable placeholder) {
                    placeholderView.setBackgroundColor(AppUtils.getColor(getResources(), R.color.divider_on_white));
                }

                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    placeholderView.setBackgroundColor(Color.BLACK);
                    getView().setImageDrawable(resource);
                }
            }
        );

        progressView = findViewById(R.id.progress);
        progressMessage = findViewById(R.id.progress_message);

        playerView = findViewById(R.id.video_view);
        if (AppUtils.hasLollipop())
            playerView.setTransitionName(transitionName);
        // The player is built after the views are looked up, because its state callbacks write to
        // progressView, progressMessage and thumbnailLayout.
        player = createPlayer();
        playerView.setPlayer(player);
        start();

        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener((v) -> onBackPressed());
        View shareButton = findViewById(R.id.share_btn);
        // shareHelper is read when the button is clicked, so assigning it on the next line is
        // enough.
        shareButton.setOnClickListener((v) -> shareHelper.initOps(shareEnabled));
        shareHelper = new ShareHelper(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(this, "PlayerVideo");
        shareHelper.onResume();
        // Sets the close button margin even when no insets listener exists, with topInset still 0.
        applyPadding();
        // Playback starts or goes on from here, so unplugging headphones pauses it; onStop
        // unregisters the receiver.
        registerReceiver(noisyReceiver, noisyFilter);
        // On the first resume the player from onCreate still exists; after onPause has released
        // it, a new player is built here and resumes from the saved position.
        if (player == null) {
            player = createPlayer();
            playerView.setPlayer(player);
            start();
        }
    }

    @Override
    protected void onStop() {
        // Catches the case where a media pause key has already unregistered the receiver.
        try {
            unregisterReceiver(noisyReceiver);
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, e.getMessage(), e);
        }
        shareHelper.onStop();
        super.onStop();
    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    public void pause() {
        // The position is saved before play is turned off; with no player it is 0.
        resumePosition = getCurrentPosition();
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    public void seekTo(int position) {
        if (player != null) {
            player.seekTo(position);
        }
    }

    /**
     * For example, resumePosition 45000 seeks to 45 seconds and then plays, while 0 plays from
     * wherever the player already is.
     */
    public void start() {
        if (player != null) {
            if (resumePosition > 0L) {
                seekTo((int) resumePosition);
            }
            player.setPlayWhenReady(true);
        }
    }

    // playback state changes: 2 buffering, 3 ready, 4 ended
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case Player.STATE_BUFFERING: {
                // Buffering at 40 percent shows "40" in the message and makes the progress view
                // visible unless playback has already ended.
                int percentage = getBufferPercentage();
                progressMessage.setText(progressMessage.getContext().getString(R.string.buffering_video_perc, String.valueOf(percentage)));
                // At 100 percent nothing is left to load, so the progress view is hidden even
                // though the state is still buffering.
                if (percentage == 100) {
                    progressView.setVisibility(View.GONE);
                } else if (!ended) {
                    progressView.setVisibility(View.VISIBLE);
                }
                break;
            }
            case Player.STATE_ENDED: {
                // Rewinding before pause means the saved resume position is the rewound one, so a
                // player built later starts again from the beginning.
                seekTo(0);
                ended = true;
                pause();
                break;
            }
            case Player.STATE_READY: {
                // READY while paused leaves the progress view and thumbnail as they are; only
                // READY with play requested clears them.
                this.playWhenReady = playWhenReady;
                if (playWhenReady) {
                    progressView.setVisibility(View.GONE);
                    thumbnailLayout.setVisibility(View.GONE);
                }
                break;
            }
        }
    }
}
