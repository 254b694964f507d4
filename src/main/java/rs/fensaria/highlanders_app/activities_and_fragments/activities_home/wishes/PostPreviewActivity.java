/*
 * Shows a full-screen preview of the post currently selected for a wish, which onCreate takes from
 * the HLPosts singleton along with the shared audio-wave composition. onResume creates a new
 * MediaPlayer and calls bindPost, which fills in the author, caption and date and then shows one
 * of four panels (text, photo, audio or video) depending on the post type. The play button starts
 * audio through ImageLoader.playAudio or video through playVideo, resuming from playbackPosition.
 * The pause layout saves the position and wave frame before closing the preview. onPause cancels
 * the audio task and releases the player, so each resume starts with a fresh one.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.wishes;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.cardview.widget.CardView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.models.HLPosts;
import rs.fensaria.highlanders_app.models.Post;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.ProfileActionHandler;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;

import us.highlanders.app.R;

/**
 * Listens for clicks on the root content and on both play buttons. The audio and video panels each
 * hold a view with the id play_btn, so onClick uses the post type to decide which one was pressed.
 */
public class PostPreviewActivity
        extends BaseActivity
        implements View.OnClickListener {
    private View videoThumbnailLayout;
    private TextView captionView;
    private CircleImageView avatarView;
    private TextView authorView;
    private TextView dateView;
    private TextView locationView;
    private ImageView imagePreview;
    private ImageView videoThumbnail;
    private View textPostView;
    private View audioPostView;
    private View photoPostView;
    private View videoPostView;
    private TextView textPostText;
    private MediaPlayer mediaPlayer;
    private AsyncTask<Object, Void, Boolean> audioTask;

    /**
     * Milliseconds into the media where the user paused, read from MediaPlayer.getCurrentPosition
     * in onClick. It is passed back to playAudio and playVideo so playback continues from there,
     * and it stays 0 until the first pause.
     */
    private int playbackPosition;
    private Post post;
    private View videoPlayButton;
    private View videoProgressLayout;
    private TextView videoProgressMessage;
    private View videoIconPlaceholder;
    private VideoView videoView;
    private View audioPlayButton;
    private View audioPauseLayout;
    private View audioProgressLayout;
    private TextView audioProgressMessage;
    private LottieAnimationView waveAnimation;
    private LottieComposition composition;
    private CardView cardView;
    /**
     * Wave animation frame captured at the last audio pause. A value of 0 means nothing was saved,
     * so showAudioPost restarts the wave rather than resuming it.
     */
    private int savedFrame = 0;

    public PostPreviewActivity() {
    }

    /**
     * Initialise activity's views.
     */
    private void initViews() {
        avatarView = findViewById(R.id.post_enlarge_avatar);
        authorView = findViewById(R.id.post_enlarge_author);
        captionView = findViewById(R.id.post_caption);
        dateView = findViewById(R.id.post_enlarge_date);
        locationView = findViewById(R.id.post_enlarge_location);
        photoPostView = findViewById(R.id.prev_post_photo);
        imagePreview = findViewById(R.id.image_preview);
        textPostView = findViewById(R.id.prev_post_text);
        textPostText = findViewById(R.id.post_text_view);
        audioPostView = findViewById(R.id.prev_post_audio);
        // The lookup is scoped to audioPostView because the video panel reuses the same ids
        // (play_btn, pause_layout, progress_layout).
        audioPlayButton = audioPostView.findViewById(R.id.play_btn);
        audioPlayButton.setOnClickListener(this);
        audioPauseLayout = audioPostView.findViewById(R.id.pause_layout);
        audioProgressLayout = audioPostView.findViewById(R.id.progress_layout);
        audioProgressMessage = audioPostView.findViewById(R.id.progress_message);
        waveAnimation = audioPostView.findViewById(R.id.wave3);
        // Playing, cancelling and then rewinding to frame 0 leaves the wave loaded but still at
        // its first frame until audio starts. composition must already be set by onCreate before
        // this runs.
        waveAnimation.setComposition(composition);
        waveAnimation.playAnimation();
        waveAnimation.cancelAnimation();
        waveAnimation.setFrame(0);
        videoPostView = findViewById(R.id.prev_post_video);
        videoView = videoPostView.findViewById(R.id.video_view);
        videoThumbnail = videoPostView.findViewById(R.id.video_view_thumbnail);
        videoThumbnailLayout = videoPostView.findViewById(R.id.video_view_thumbnail_layout);
        videoPlayButton = videoPostView.findViewById(R.id.play_btn);
        videoPlayButton.setOnClickListener(this);
        View videoPauseButton = videoPostView.findViewById(R.id.pause_layout);
        videoIconPlaceholder = videoPostView.findViewById(R.id.icon_placeholder);
        videoProgressLayout = videoPostView.findViewById(R.id.progress_layout);
        videoProgressMessage = videoPostView.findViewById(R.id.progress_message);
    }

    private void showAudioPost() {
        cardView.setCardBackgroundColor(AppUtils.getColor(this, R.color.black));
        textPostView.setVisibility(View.GONE);
        audioPostView.setVisibility(View.VISIBLE);
        photoPostView.setVisibility(View.GONE);
        videoPostView.setVisibility(View.GONE);

        // Only runs while the player exists; it is created in onResume and released in onPause.
        if (mediaPlayer != null) {
            // Starts from playbackPosition, so after a pause-and-resume cycle the audio continues
            // where it stopped. This call passes null for the pause layout, while the play-button
            // path in onClick passes audioPauseLayout.
            audioTask = ImageLoader.playAudio(mediaPlayer, playbackPosition, post.getContent(), audioPlayButton, null, audioProgressLayout,
                    audioProgressMessage, waveAnimation);
            // check if progress was saved on pause
            if (savedFrame != 0) {
                // set last stopped position in audio wave
                waveAnimation.setFrame(savedFrame);
                waveAnimation.resumeAnimation();
            } else {
                // no saved progress
                waveAnimation.playAnimation();
            }
        }
    }

    private void showPicturePost() {
        textPostView.setVisibility(View.GONE);
        audioPostView.setVisibility(View.GONE);
        photoPostView.setVisibility(View.VISIBLE);
        videoPostView.setVisibility(View.GONE);

        // The image view is hidden when the content string is not valid, but loadImage is still
        // called with it.
        imagePreview.setVisibility(AppUtils.isStringValid(post.getContent()) ? View.VISIBLE : View.GONE);
        ImageLoader.loadImage(this, post.getContent(), imagePreview);
    }

    private void showTextPost() {
        cardView.setCardBackgroundColor(AppUtils.getColor(this, R.color.black));
        textPostView.setVisibility(View.VISIBLE);
        audioPostView.setVisibility(View.GONE);
        photoPostView.setVisibility(View.GONE);
        videoPostView.setVisibility(View.GONE);

        // A text post shows its caption as the main body in textPostText, so the separate caption
        // view is hidden to avoid showing the text twice.
        captionView.setVisibility(View.GONE);

        // setup post's text
        textPostText.setText(post.getCaption());
        ProfileActionHandler.applyTo(textPostText);
    }

    private void showVideoPost() {
        cardView.setCardBackgroundColor(AppUtils.getColor(this, R.color.black));
        textPostView.setVisibility(View.GONE);
        audioPostView.setVisibility(View.GONE);
        photoPostView.setVisibility(View.GONE);
        videoPostView.setVisibility(View.VISIBLE);

        ImageLoader.loadImage(this, post.getVideoThumbnail(), videoThumbnail);
        // The thumbnail is loaded first and playVideo gets a start position of 0, so opening a
        // video post starts from the beginning, unlike the play button, which passes
        // playbackPosition.
        ImageLoader.playVideo(videoView, videoThumbnailLayout, post.getContent(), videoPlayButton, videoProgressLayout,
                videoProgressMessage, false, 0);

        videoIconPlaceholder.setVisibility(View.GONE);
    }

    /**
     * Closes preview activity by finishing it.
     */
    private void closePreview() {
        finish();
    }

    /**
     * Runs on every onResume, so the views are refilled and the audio is re-prepared each time the
     * activity returns. It does nothing when no post is selected.
     */
    private void bindPost() {
        if (post != null) {

            // setup post's author info
            ImageLoader.loadAvatar(this, post.getAuthorUrl(), avatarView);
            authorView.setText(post.getAuthor());

            // setup post's caption text
            captionView.setText(post.getCaption());
            ProfileActionHandler.applyTo(captionView);

            // setup post's creation date
            if (post.getCreationDate() != null) {
                // Pattern gives a short month name, a two-digit day and a four-digit year, with
                // the month name taken from the device locale.
                DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                String dateFormatted = dateFormat.format(post.getCreationDate());
                dateView.setText(dateFormatted);
            } else {
                dateView.setVisibility(View.GONE);
            }

            locationView.setVisibility(View.GONE);

            // Types are checked in this order and only the first match is shown. A post matching
            // none leaves the panel visibility unchanged.
            if (post.isTextPost()) {
                showTextPost();

            } else if (post.isPicturePost()) {
                showPicturePost();

            } else if (post.isAudioPost()) {
                showAudioPost();

            } else if (post.isVideoPost()) {
                showVideoPost();
            }
        }
    }

    /**
     * Read the data from {@link Intent} for current activity.
     */
    protected void readIntentExtras() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null && extras.containsKey("extra_param_1")) {
            // read parameter 1 from extras
            String param1 = extras.getString("extra_param_1");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        closePreview();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // This case has no break: after saving the position and pausing, control falls into
            // default and the preview closes.
            case R.id.pause_layout:
                if (post.isAudioPost()) {
                    // Only audio posts keep the wave frame, but the player position is read for
                    // any post type.
                    savedFrame = waveAnimation.getFrame();
                }
                playbackPosition = mediaPlayer.getCurrentPosition();
                mediaPlayer.pause();

            default: // close preview on any other click, e.g. on the root content
                closePreview();
                break;

            // For an audio post the player is the one created in onResume. For a video post the
            // saved playbackPosition is passed as the start point.
            case R.id.play_btn:
                // if media player is not prepared, then do prepare and start steps, else only start or stop actions
                if (post != null) {
                    if (post.isAudioPost()) {
                        audioTask = ImageLoader.playAudio(mediaPlayer, playbackPosition, post.getContent(), audioPlayButton, audioPauseLayout,
                                audioProgressLayout, audioProgressMessage, waveAnimation);
                    } else if (post.isVideoPost()) {
                        ImageLoader.playVideo(videoView, videoThumbnailLayout, post.getContent(), videoPlayButton, videoProgressLayout,
                                videoProgressMessage, false, playbackPosition);
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wish_post_enlargement);

        View rootContent = findViewById(R.id.root_content);
        setRootContent(R.id.root_content);

        // The post comes from the HLPosts singleton rather than from the intent extras. If it is
        // null, bindPost skips all binding.
        post = HLPosts.getInstance().getSelectedPostForWish();
        // Stored before initViews, which applies it to the wave animation view.
        composition = HLApp.audioWaveComposition;

        // Get the intent extras if any
        readIntentExtras();

        cardView = findViewById(R.id.post_preview);

        if (rootContent != null) {
            // Clicking the root content reaches the default case of onClick and closes the
            // preview.
            rootContent.setOnClickListener(this);
        }
        initViews();
    }

    /**
     * Called with pause, stop, then release; release frees the native player and leaves this
     * object unusable, so the audio task still preparing it is cancelled first.
     */
    @Override
    protected void onPause() {
        if (audioTask != null) audioTask.cancel(true);
        mediaPlayer.pause();
        mediaPlayer.stop();
        mediaPlayer.release();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new player on every resume, because onPause releases the previous one.
        mediaPlayer = new MediaPlayer();
        // Runs after the player is created, so showAudioPost finds a non-null mediaPlayer and can
        // start audio.
        bindPost();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
