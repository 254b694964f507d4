/*
 * Full-screen photo viewer: onCreate reads the image URL, transition name, post or message id and
 * share flag from the intent, looks up a cached local copy in PicturesCache, and loads the image
 * with Glide into the photo view. The Glide listener hides the progress indicator whether the load
 * succeeds or fails. The activity also serves as ShareHelper's ShareableProvider, supplying the
 * user and post or message ids. The ShareHelper is created at the end of onCreate and then
 * receives onResume and onStop from the activity lifecycle.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;

import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.Logger;
import rs.fensaria.highlanders_app.utility.cache.PicturesCache;
import rs.fensaria.highlanders_app.utility.image.MediaType;
import rs.fensaria.highlanders_app.utility.image.ShareHelper;
import us.highlanders.app.R;

public class PhotoViewActivity extends BaseActivity implements ShareHelper.ShareableProvider {

    /**
     * Used as the log tag when Glide reports a load failure.
     */
    public static final String TAG = PhotoViewActivity.class.getCanonicalName();
    /**
     * Various intent parameters
     */
    private String imageUrl;
    private String transitionName;
    private File imageFile;
    private String postOrMessageId;
    private boolean shareEnabled;

    /**
     * Share helper
     */
    private ShareHelper shareController;

    /**
     * Must run before the Glide request in onCreate, because the request reads imageUrl and
     * imageFile, which are set here; any extra that is absent leaves its field at the Java
     * default.
     */
    protected void loadExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("extra_param_1")) {
                imageUrl = intent.getStringExtra("extra_param_1");
            }
            if (intent.hasExtra("extra_param_2")) {
                transitionName = intent.getStringExtra("extra_param_2");
            }
            if (intent.hasExtra("extra_param_3")) {
                postOrMessageId = intent.getStringExtra("extra_param_3");
            }
            // share enabled?
            if (intent.hasExtra("extra_param_4")) {
                // The default passed here only matters if the extra has a non-boolean value, since
                // presence is already checked.
                shareEnabled = intent.getBooleanExtra("extra_param_4", false);
            }
            // cached copy of the photo, if any
            Object media = PicturesCache.Companion.getInstance(this).getMedia(imageUrl, MediaType.PHOTO);
            // The cache may return a Uri or a File. A Uri whose path fails AppUtils.isStringValid, or
            // any other result, leaves imageFile null, so loading falls back to imageUrl.
            if (media instanceof Uri) {
                String absolutePath = ((Uri) media).getPath();
                imageFile = AppUtils.isStringValid(absolutePath) ? new File(absolutePath) : null;
            } else if (media instanceof File) {
                imageFile = (File) media;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setting content
        setContentView(R.layout.activity_photo_view_constr);
        // initialize content parent
        setRootContent(R.id.root_content);
        // initialize progress view
        setProgressIndicator(R.id.progress);
        // hiding UI
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
        setFullScreen(true);
        // show progress
        showLoadingIndicator();
        // reading intent extras
        loadExtras();
        //noinspection ConstantConditions
        findViewById(R.id.close_btn).setOnClickListener(v -> onBackPressed());
        // share button and listener
        findViewById(R.id.share_btn).setOnClickListener(v -> shareController.initOps(shareEnabled));
        // loading
        ImageView imageView = findViewById(R.id.photo_view);
        // The image loads only when both imageUrl and transitionName pass
        // AppUtils.areStringsValid; otherwise no Glide request is made.
        if(AppUtils.areStringsValid(new String[]{imageUrl, transitionName})) {
            // setTransitionName exists only from Lollipop onward, so older devices skip the
            // shared-element name but still load the image.
            if (AppUtils.hasLollipop()) imageView.setTransitionName(transitionName);
            Glide.with(this)
                    .asDrawable()
                    .load(imageFile != null ? imageFile : imageUrl)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(
                                GlideException e,
                                Object model,
                                Target<Drawable> target,
                                boolean isFirstResource) {
                            // hide progress
                            hideLoading();
                            // logging error
                            if (e != null) Logger.error(TAG, e.getMessage(), e);
                            // return false not to break the image loading chain
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource,
                                         Object model,
                                         Target<Drawable> target,
                                         DataSource dataSource,
                                         boolean isFirstResource) {
                            // hide progress
                            hideLoading();
                            // return false not to break the image loading chain
                            return false;
                        }
                    }).into(imageView);
        }
        // initialize share helper
        shareController = new ShareHelper(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(this, "ImageViewer");
        // The helper is notified after screen tracking, on every resume.
        shareController.onResume();
    }

    @Override
    protected void onStop() {
        // The helper is notified before super.onStop so it runs while the activity has not yet
        // finished stopping.
        shareController.onStop();
        super.onStop();
    }

    @Override
    public String getUserID() {
        // Returns the id of the currentUser field from BaseActivity for share operations.
        return currentUser.getId();
    }

    @Override
    public String getPostOrMessageID() {
        return postOrMessageId;
    }

    @Override
    public View getProgressView() {
        // No progress view is handed to the helper, so it gets null here.
        return null;
    }

    @Override
    public void afterOps() { }
}
