/*
 * Plays one video full screen with ExoPlayer. It takes the URL, thumbnail, transition name, start
 * position, resize flag, post or message id and share flag from intent extras, and prefers a Uri
 * from AudioVideoCache when getMedia returns one. onCreate reads the extras, builds the Oreo focus
 * request, then calls createPlayer and requestFocusAndPlay; onResume repeats that pair only after
 * releasePlayer has set player to null. Audio focus callbacks, media keys and the noisy-audio
 * receiver pause or restart playback, and pause stores the position in resumePosition so start can
 * seek back to it. Back press returns the current position to the caller under extra_param_1.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.Logger;
import rs.fensaria.highlanders_app.utility.cache.AudioVideoCache;
import rs.fensaria.highlanders_app.utility.image.ShareHelper;
import rs.fensaria.highlanders_app.utility.image.MediaType;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;
import us.highlanders.app.R;

/**
 * The activity is its own audio focus listener, player event listener and ShareHelper provider, so
 * all of those callbacks act on the fields below.
 */
public class VideoViewActivityExo extends BaseActivity implements AudioManager.OnAudioFocusChangeListener,
        Player.EventListener,
        ShareHelper.ShareableProvider {

    public static final String TAG = VideoViewActivityExo.class.getCanonicalName();

    private SimpleExoPlayer player;
    private boolean playWhenReady; // Whether the player should start once ready
    /**
     * Position in milliseconds to seek to when playback starts; it is seeded from extra_param_4
     * and overwritten by every pause(), and it is only used when above zero, so 0 means play from
     * where the player already is.
     */
    private long resumePosition;

    private boolean fillScreen;
    private String videoUrl;
    /**
     * Set only when the cache returns a Uri for videoUrl; when non-null it is played instead of
     * videoUrl.
     */
    private Uri videoUri;
    private String thumbnailUrl;
    private String transitionName;
    private String postOrMessageId;
    private boolean shareEnabled;

    private ImageView thumbnailView;
    private TextView progressMessage;
    private View closeButton;
    private View thumbnailLayout;
    private View progressLayout;

    /* audio management  */
    private AudioManager audioManager;
    /**
     * Built only on Oreo and later with a non-null AudioManager; otherwise it stays null and the
     * listener-based requestAudioFocus and abandonAudioFocus calls are used instead.
     */
    private AudioFocusRequest focusRequest;
    /**
     * Guards resumeOnFocusGain and pausedByTransientLoss, which are written both by
     * requestFocusAndPlay and by the focus callbacks posted through the Handler given to the focus
     * request.
     */
    final Object focusLock = new Object();

    private IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private NoisyAudioReceiver noisyReceiver = new NoisyAudioReceiver();

    /**
     * Top system window inset in pixels, used as the close button's top margin; it stays 0 below
     * Pie because the insets listener is only installed there.
     */
    private int topInset = 0;

    private ShareHelper shareHelper;

    /**
     * Set when the focus request is delayed, so that the later AUDIOFOCUS_GAIN starts playback;
     * pausedByTransientLoss plays the same role after a transient loss.
     */
    boolean resumeOnFocusGain = false;
    private boolean pausedByTransientLoss = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_view_exo_constr);

        setRootContent(R.id.root_content);
        setProgressIndicator(R.id.progress);

        // Hides the status and navigation bars; with IMMERSIVE_STICKY a swipe shows them briefly
        // and they hide again without the flags being cleared.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        setFullScreen(true);

        // On Pie and later the window first asks to draw into short-edge cutouts, and the insets
        // listener falls back to NEVER when the device reports no cutout.
        if (AppUtils.hasPie()) {
            final WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

            findViewById(R.id.root_content)
                    .setOnApplyWindowInsetsListener((view, windowInsets) -> {

                        if (windowInsets.getDisplayCutout() == null) {
                            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
                            getWindow().setAttributes(attributes);
                        }

                        // Stored so that onResume can reapply it as well; applying it here at once
                        // moves the close button below the status bar area.
                        topInset = windowInsets.getSystemWindowInsetTop();

                        applyWindowInsets();

                        // consume the display cutout
                        return windowInsets.consumeDisplayCutout();
                    });
        }

        // Must run before the player is built, because createPlayer reads transitionName and
        // fillScreen and requestFocusAndPlay reads the URLs and resumePosition.
        readIntentExtras();

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        if (null != audioManager && AppUtils.hasOreo()) {
            final AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build();

            // AUDIOFOCUS_GAIN with delayed gain allowed is what lets requestAudioFocus answer
            // AUDIOFOCUS_REQUEST_DELAYED in requestFocusAndPlay.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(this, new Handler())
                    .build();
        }


        thumbnailView = findViewById(R.id.video_view_thumbnail);
        ImageLoader.loadImage(this, thumbnailUrl, thumbnailView);

        thumbnailLayout = findViewById(R.id.video_view_thumbnail_layout);
        progressLayout = findViewById(R.id.progress_layout);

        // A start offset above zero hides the thumbnail right away, since playback resumes
        // mid-video rather than starting fresh.
        thumbnailLayout.setVisibility(this.resumePosition > 0 ? View.GONE : View.VISIBLE);

        progressMessage = findViewById(R.id.progress_message);


        /* ExoPlayer */
        createPlayer();

        requestFocusAndPlay();

        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(view -> onBackPressed());

        // shareHelper is only read when the button is clicked, by which time the assignment below
        // has run.
        findViewById(R.id.share_btn).setOnClickListener(view -> shareHelper.initOps(shareEnabled));

        shareHelper = new ShareHelper(this, this);
    }

    /**
     * Creates the player and shows it in the view; onResume calls it again after releasePlayer.
     */
    private void createPlayer() {
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(new DefaultTrackSelector(this)).build();
        // Registering the activity as listener lets onPlayerStateChanged drive the buffering
        // overlay for every player this method builds.
        player.addListener(this);

        PlayerView playerView = findViewById(R.id.video_view); // ExoPlayer View that takes care of the video

        if (AppUtils.hasLollipop()) {
            playerView.setTransitionName(transitionName);
        }

        // With fillScreen the video is letterboxed inside the view; otherwise the PlayerView keeps
        // the resize mode it already has.
        if (fillScreen) {
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        }

        playerView.setPlayer(player);
    }

    private void applyWindowInsets() {
        // The cast requires the close button to sit directly in a ConstraintLayout, and
        // closeButton must already have been found by onCreate.
        final int insetsMargin = getResources().getDimensionPixelSize(R.dimen.activity_margin);

        final ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) closeButton.getLayoutParams();
        params.topMargin = topInset;

        closeButton.setLayoutParams(params);
        closeButton.setPaddingRelative(insetsMargin, insetsMargin, insetsMargin, insetsMargin);
    }

    private void requestFocusAndPlay() {
        // The focus outcome only decides thumbnail handling, the noisy receiver and the
        // delayed-resume flag; the source is prepared and setPlayWhenReady(true) is called after
        // every outcome, failed requests included.
        int focusRequestResult;

        if (AppUtils.hasOreo()) {
            focusRequestResult = audioManager.requestAudioFocus(focusRequest);
        } else {
            focusRequestResult = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }

        synchronized (focusLock) {
            switch (focusRequestResult) {
                // A failed request leaves both flags unchanged and registers no noisy receiver.
                case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                    break;

                case AudioManager.AUDIOFOCUS_REQUEST_DELAYED:
                    // Starting playback is left to onAudioFocusChange, which sees this flag when
                    // AUDIOFOCUS_GAIN arrives.
                    resumeOnFocusGain = true;
                    break;

                case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:

                    // Example: with resumePosition 42000 the player is sought to 42000 ms before
                    // the source below is prepared.
                    if (resumePosition > 0) {
                // hide the thumbnail placeholder
                thumbnailLayout.setVisibility(View.GONE);

                        this.seekTo((int) this.resumePosition);
                    } else {
                        ImageLoader.loadImage(this, this.thumbnailUrl, thumbnailView);
                        thumbnailLayout.setVisibility(View.VISIBLE);
                    }

                    // Registered only when focus is granted; onStop and the media pause key
                    // unregister it and catch the IllegalArgumentException Android throws for a
                    // receiver that is not registered.
                    registerReceiver(noisyReceiver, noisyFilter);

                    // hide the thumbnail placeholder
                    thumbnailLayout.setVisibility(View.GONE);
                    break;
            }
        }


        try {
            // Produces DataSource instances through which media data is loaded.
            DataSource.Factory dataSourceFactory =
                    new DefaultDataSourceFactory(
                            this,
                        Util.getUserAgent(this, getString(R.string.app_name)));
            // This is the MediaSource representing the media to be played.
            MediaSource videoSource;

            // A cached Uri from readIntentExtras wins; otherwise videoUrl is parsed, and both go
            // through the same progressive source factory.
            if (this.videoUri != null) {
                videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri);
            } else {
                videoSource =
                        new ProgressiveMediaSource.Factory(dataSourceFactory)
                                .createMediaSource(Uri.parse(this.videoUrl));
            }

            // prepare followed by setPlayWhenReady(true) starts playback once enough is buffered;
            // exceptions while building the source are only printed.
            player.prepare(videoSource);
            player.setPlayWhenReady(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each extra is read only when present, so a missing key leaves its field at the default: null
     * for strings, 0 for resumePosition and false for the flags.
     */
    protected void readIntentExtras() {

        Intent intent = getIntent();

        if (null != intent) {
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
                resumePosition = intent.getLongExtra("extra_param_4", 0);
            }

            if (intent.hasExtra("extra_param_5")) {
                this.fillScreen = intent.getBooleanExtra("extra_param_5", false);
            }

            if (intent.hasExtra("extra_param_6")) {
                this.postOrMessageId = intent.getStringExtra("extra_param_6");
            }

            if (intent.hasExtra("extra_param_7")) {
                this.shareEnabled = intent.getBooleanExtra("extra_param_7", false);
            }

            // check whether the video is cached
            Object contentUri = AudioVideoCache.Companion.getInstance(this).getMedia(videoUrl, MediaType.VIDEO);

            if (contentUri instanceof Uri) {
                videoUri = (Uri) contentUri;
            }
        }
    }

    /**
     * Pausing first saves the current position into resumePosition, so the next createPlayer and
     * requestFocusAndPlay resume there; nulling player is the signal onResume checks.
     */
    public void releasePlayer() {
        pause();
    if (null != player) {
            player.stop();
        player.release();
        player = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Media play and pause keys are consumed here: they start or pause playback and toggle
        // the noisy-audio receiver.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
            registerReceiver(noisyReceiver, noisyFilter);
            start();
            return true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            pause();
            try {
                unregisterReceiver(noisyReceiver);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }

            return true;
        }

        // Every other key, back included, takes the normal dispatch path.
        return super.dispatchKeyEvent(event);
    }

    public int getBufferPercentage() {
        // getBufferedPercentage ranges from 0 to 100; 0 is returned once the player has been
        // released.
        return player != null ? player.getBufferedPercentage() : 0;
    }

    // get current position within this sequence in milliseconds
    public long getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    public synchronized void setVolumeDucked(boolean shouldDuck) {
        if (null != player) {
            // Halves the volume while another app holds duckable focus; 1f restores full volume.
            player.setVolume(shouldDuck ? .5f : 1f);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Resumes only when this activity asked for it through a delayed request or a
                // transient loss; a gain after a permanent loss leaves playback paused.
                if (resumeOnFocusGain || pausedByTransientLoss) {
                    synchronized (focusLock) {
                        resumeOnFocusGain = false;
                        pausedByTransientLoss = false;
                    }
                    setVolumeDucked(false);
                    start();
                }
                break;
            // Permanent loss clears both flags, so no later gain restarts the video.
            case AudioManager.AUDIOFOCUS_LOSS:
                synchronized (focusLock) {
                    pausedByTransientLoss = false;
                    resumeOnFocusGain = false;
                }
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                synchronized (focusLock) {
                    pausedByTransientLoss = true;
                    resumeOnFocusGain = false;
                }
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducking keeps playback running and sets neither flag.
                setVolumeDucked(true);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // send back the last known video position
        Intent intent = new Intent();
        // Position in milliseconds from getCurrentPosition, or 0 if the player has already been
        // released.
        intent.putExtra("extra_param_1", this.getCurrentPosition());
        setResult(RESULT_OK, intent);

        // finish this activity
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Where hasNougat is false the player is released on pause; otherwise onStop releases it,
        // so a paused but still visible activity keeps its player.
        if (!AppUtils.hasNougat()) {
        releasePlayer();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsTracker.trackScreen(this, "PlayerVideo");

        shareHelper.onResume();

        applyWindowInsets();

        // Only rebuilds when onPause or onStop released the player; on first launch onCreate has
        // already created one.
        if (null == player) {
            createPlayer();
            requestFocusAndPlay();
        }
    }

    @Override
    protected void onStop() {
        if (AppUtils.hasNougat()) {
            releasePlayer();
        }

        // Focus is given up on every stop, and requestFocusAndPlay asks for it again when onResume
        // rebuilds the player.
        if (AppUtils.hasOreo()) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        } else {
            audioManager.abandonAudioFocus(this);
        }

        try {
            this.unregisterReceiver(noisyReceiver);
        } catch (IllegalArgumentException ex) {
            Logger.error(TAG, ex.getMessage(), ex);
        }

        shareHelper.onStop();

        super.onStop();
    }

    public void pause() {
        // Captured before pausing so that start and the next requestFocusAndPlay seek back to this
        // point; with no player it becomes 0.
        this.resumePosition = this.getCurrentPosition();

        if (null != player) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void afterOps() {
        // noop here
    }

    @Override
    public String getUserID() {
        return currentUser.getId();
    }

    public void seekTo(int miliseconds) {
        if (null != player) {
            // seek the player to the desired position
            player.seekTo(miliseconds);
        }
    }

    public void start() {
        if (player != null) {
            // A zero position skips the seek, so playback continues from wherever the player
            // already is.
            if (resumePosition > 0) {

                this.seekTo((int) resumePosition);
            }

            player.setPlayWhenReady(true);
        }
    }

    @Override
    public View getProgressView() {
        return null;
    }

    @Override
    public String getPostOrMessageID() {
        return postOrMessageId;
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case Player.STATE_BUFFERING: {
                // The percentage is read only when the state changes, so the text shows its value
                // at that moment; exactly 100 hides the overlay.
                int bufferingPercentage = getBufferPercentage();
                progressMessage.setText(progressMessage.getContext().getString(R.string.buffering_video_perc, String.valueOf(bufferingPercentage)));

                if (bufferingPercentage == 100) {
                    progressLayout.setVisibility(View.GONE);
                } else {
                    progressLayout.setVisibility(View.VISIBLE);
                }

                break;
            }

            case Player.STATE_ENDED:
                // Ended playback rewinds to 0 without touching play-when-ready, so the video loops
                // if that flag is still true.
                seekTo(0);

                break;

            case Player.STATE_READY:
                this.playWhenReady = playWhenReady;
                // The overlay is hidden only when playback is about to run; a player that is ready
                // but paused keeps whatever visibility buffering left.
                if (this.playWhenReady) {
                    progressLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onSeekProcessed() {

    }

    /**
     * Pauses by clearing play-when-ready directly, so unlike pause() it leaves resumePosition
     * unchanged.
     */
    private class NoisyAudioReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ((AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) ||
                    (AppUtils.hasLollipop() && Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()))) && null != player) {
                player.setPlayWhenReady(false);
            }
        }
    }

}
