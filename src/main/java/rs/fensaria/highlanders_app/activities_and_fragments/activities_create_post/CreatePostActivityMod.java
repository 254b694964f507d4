/*
 * Hosts the post editor. A PostCreationHelper in POST mode owns the editor views and the post. The
 * activity hands its lifecycle, back presses, activity results and gallery picks to that helper.
 * Server replies reach the helper through the ServerMessageReceiver, which has the helper as its
 * listener. When the helper reports a stored post through openPostDetail, the activity returns
 * that id to its caller and finishes. The helper is built, given the activity and given its views
 * before an existing post is loaded into it.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_create_post;

import android.content.Intent;
import android.os.Bundle;

import app.adapters.GalleryAdapter;

import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.MediaType;
import rs.fensaria.highlanders_app.utility.image.PostCreationHelper;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;

import us.highlanders.app.R;

/**
 * Creates a post, or edits the post whose id comes in "extra_param_1", with the gallery strip
 * of {@link GalleryFragment} below the editor. The caller gets RESULT_OK with the post id in
 * "extra_param_1" once the server has stored the post.
 */
public class CreatePostActivityMod extends BaseActivity implements PostCreationHelper.PostCreationListener,
        GalleryFragment.OnGalleryFragmentInteractionListener, GalleryAdapter.GalleryListener {

    /**
     * Created in onCreate, and every later callback calls it without a null check.
     */
    private PostCreationHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_post_new);

        setRootContent(R.id.root_content);
        setProgressIndicator(R.id.generic_progress_indicator);

        // A null id means a new post. Any id switches both the title and the helper to editing
        // that post.
        String postId = getIntent().getStringExtra("extra_param_1");

        helper = new PostCreationHelper(this, PostCreationHelper.PostMode.POST,
                getString(postId != null ? R.string.title_activity_edit_post : R.string.title_activity_create_post));
        helper.setActivity(this);
        helper.initViews(findViewById(R.id.root_content));
        if (postId != null) {
            helper.editPost(postId);
        }

        // The listener is the helper, not the activity, so the helper handles the server's replies
        // about the post.
        serverMessageReceiver = new ServerMessageReceiver();
        serverMessageReceiver.setListener(helper);

        // Only on first creation. After a configuration change the fragment manager restores the
        // GalleryFragment itself, and adding it again would put a second strip in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.media_actions_container, GalleryFragment.newInstance())
                    .commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        helper.onPause();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the activity does not close on back unless the
        // helper ends it.
        helper.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the helper without any check of the request code.
        helper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void openPostDetail(String postID) {
        // Uses the same key the caller uses to pass a post id in for editing, so one key serves
        // both directions.
        Intent result = new Intent();
        result.putExtra("extra_param_1", postID);
        setResult(RESULT_OK, result);
        finish();
    }

    /*
     * Gallery strip
     */

    @Override
    public void onMediaSelected(MediaType mediaType) {
        // Selecting in the strip only hides the keyboard. The media itself reaches the helper
        // through onImageSelected or onVideoSelected.
        AppUtils.hideKeyboard(this);
    }

    @Override
    public void onMediaPicked(MediaType mediaType) {
        helper.pickMedia(mediaType);
    }

    @Override
    public void onImageSelected(String filePath) {
        helper.setMedia(filePath, MediaType.PHOTO);
    }

    @Override
    public void onVideoSelected(String filePath) {
        helper.setMedia(filePath, MediaType.VIDEO);
    }
}
