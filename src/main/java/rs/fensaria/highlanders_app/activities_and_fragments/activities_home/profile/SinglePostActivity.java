package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import org.json.JSONArray;

import rs.fensaria.highlanders_app.activities_and_fragments.ViewAllTagsActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.HomeActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.PostOverlayActionActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineContract;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineFragment;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineHelper;
import rs.fensaria.highlanders_app.base.BackPressListener;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.PageCallbacks;
import rs.fensaria.highlanders_app.models.Post;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.FragmentNavigator;
import rs.fensaria.highlanders_app.utility.image.FeedManager;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;

import us.highlanders.app.R;

/**
 * Activity hosting a timeline fragment that shows a single post.
 */
public class SinglePostActivity extends BaseActivity implements
        TimelineContract,
        PageCallbacks,
        ServerResponseListener,
        BackPressListener {

    private ImageLoader imageLoader;

    private FeedManager feedManager;

    private FeedManager.FeedListener feedListener;

    private FeedManager.FeedUpdate feedUpdate;

    private String postId;

    private void deliverFeedUpdate() {

        if (feedListener != null) feedListener.onFeedUpdate(feedUpdate);
    }

    private void showPostFragment() {

        // Without a valid post id no fragment is added and the activity stays empty.
        if (!AppUtils.isStringValid(postId)) return;

        /**
         * Show a timeline fragment limited to this single post
         */
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The timeline is asked for a single post; every filter but the post id is left null.
        FragmentNavigator.addFragment(
                ft, R.id.root_content,
                TimelineFragment.newInstance(
                        TimelineFragment.FeedRequest.SINGLE,
                        null,
                        null,
                        null,
                        postId,
                        null,
                        null),
                TimelineFragment.TAG,
                null,
                -1);
        // The transaction is committed right away, so the fragment is found by tag in the later
        // callbacks.
        ft.commit();

    }

    /**
     * Reads the id of the post to show from the intent extras
     */
    protected void readIntentExtras() {

        Intent intentData = getIntent();

        // The post id is read only when the extra is present, so postId stays null otherwise.
        if (intentData != null && intentData.hasExtra("extra_param_1"))
            postId = intentData.getStringExtra("extra_param_1");
    }

    @Override
    public ImageLoader getImageLoader() {

        // The loader is created lazily in case the fragment asks before onCreate has set it.
        if (imageLoader == null) imageLoader = new ImageLoader();

        return imageLoader;
    }

    @Override
    public FeedManager getFeedManager() {

        return feedManager;
    }

    /**
     * Asks the timeline fragment, if it is added, whether its post sheet is expanded
     *
     * @return True if the timeline fragment's post sheet is expanded
     */
    @Override
    public boolean isPostSheetExpanded() {

        // The fragment reports an expanded sheet only while it is added and has callbacks; otherwise
        // false is returned.
        TimelineFragment fragment = (TimelineFragment)getSupportFragmentManager()
                .findFragmentByTag(TimelineFragment.TAG);

        boolean response = false;

        if (fragment != null && fragment.isAdded() && fragment.getFeedController() != null)
            response = fragment.getFeedController().isPostSheetExpanded();

        return response;
    }

    /**
     * Server response for this activity, handled by the parent class
     *
     * @param status The general response status
     * @param array  The array of JSONObjects returned by the server
     */
    @Override
    public void onServerResponse(int status, JSONArray array) {
        super.onServerResponse(status, array);


    }

    /**
     * Forwards the post to the timeline fragment, if it is added
     *
     * @param postId            The unique identifier of the post
     * @param userStatusChanged Flag forwarded to the timeline fragment
     */
    @Override
    public void openPostOptions(String postId, boolean userStatusChanged) {

        // The call is dropped when the timeline fragment is missing, detached or without
        // callbacks.
        TimelineFragment fragment = (TimelineFragment)getSupportFragmentManager()
                .findFragmentByTag(TimelineFragment.TAG);

        if (fragment != null && fragment.isAdded() && fragment.getFeedController() != null)
            fragment.getFeedController().openPostOptions(postId, userStatusChanged);
    }

    /**
     * Opens the home screen for the own user, otherwise the profile of the given user
     *
     * @param userId The unique identifier of the users subject
     * @param claimed User indicator that gives a hint whether the user has been claimed or not
     */
    @Override
    public void openProfile(String userId, boolean claimed) {

        // Selecting your own user goes home on tab 2 and closes this screen instead of opening a
        // profile.
        if (currentUser.getId().equals(userId)) {

            /** Go to home activity */
            Intent intent = new Intent(this, HomeActivity.class);
            // Tab 2 of the home activity is opened, read through the same key as HomeIntent.
            intent.putExtra("extra_param_1", 2);
            startActivity(intent);
            finish();
        }

        else ProfileActivity.startWithRelation(
                this,
                claimed ? ProfileNavigation.RelationType.INTEREST_NOT_CLAIMED
                        : ProfileNavigation.RelationType.NOT_FRIEND,
                userId,
                2);
    }

    /**
     * Forwards the call to the timeline fragment, if it is added
     */
    @Override
    public void collapsePostSheet() {

        TimelineFragment fragment = (TimelineFragment)getSupportFragmentManager()
                .findFragmentByTag(TimelineFragment.TAG);

        if (fragment != null && fragment.isAdded() && fragment.getFeedController() != null)
            fragment.getFeedController().collapsePostSheet();
    }

    /**
     * Opens the overlay actions screen for the given post
     *
     * @param postId The unique identifier of the post
     */
    @Override
    public void openCommentOverlay(String postId) {

        Intent intent = new Intent(this, PostOverlayActionActivity.class);
        intent.putExtra("extra_param_1", postId);
        // Request code 3 is matched in onActivityResult to deliver the feed update.
        startActivityForResult(intent, 3);
    }

    @Override
    public void refresh() {

        // The update is only stored here; it reaches the listener when the overlay screen returns.
        feedUpdate = feedManager.createUpdate();
    }

    @Override
    public int getItemCount() {
        return 0;
    }

    @Override
    public int getPostCount() {
        return 0;
    }

    /**
     * Compute the feed skip using the timeline helper
     *
     * @param realm    Realm instance
     * @param category The category that is being requested
     * @param isColder Flag forwarded to the timeline helper
     * @return The feed skip value
     */
    @Override
    public int computeFeedSkip(io.realm.Realm realm,
                               TimelineFragment.FeedRequest category, boolean isColder) {

        return TimelineHelper.getFeedSkip(this, realm, category, isColder);
    }

    @Override
    public void setPosition(int pageIndex) {
    }

    @Override
    public void setLastPostPosition(int itemCount) {

    }

    @Override
    public void showMessage(String message, View target) {

    }

    @Override
    public Integer getLastPostPosition() {

        return null;
    }

    @Override
    public View getRootView() {
        return null;
    }

    public void onFeedPageChanged(int position) {

    }

    @Override
    public BaseActivity getBaseActivity() {
        return this;
    }

    /**
     * Stores the listener that receives the feed update
     *
     * @param listener The listener to store
     */
    @Override
    public void setFeedListener(FeedManager.FeedListener listener) {

        feedListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The order below matters: the feed manager and image loader must exist before the
        // fragment is added, and the post id must be read before showPostFragment.
        super.onCreate(savedInstanceState);

        /** 1.Inflate the layout */
        setContentView(R.layout.activity_single_post);

        /** 2.Set the view used as root content */
        setRootContent(R.id.root_content);

        /** 3.Initialize the image loader */
        imageLoader = new ImageLoader();

        /** 4.Initialize the feed manager */
        feedManager = new FeedManager();

        /** 5.Read intent extras */
        readIntentExtras();

        /** 6.Show the post, unless the fragment manager brought it back with the activity */
        if (savedInstanceState == null)
            showPostFragment();

    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    /**
     * Server error for this activity, handled by the parent class
     *
     * @param what The general response status
     * @param data The error code
     */
    @Override
    public void onServerError(int what, int data) {

        super.onServerError(what, data);
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is always returned on back, and the slide-out animation replaces the default
        // one.
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        /** The post overlay actions screen has returned */
        if (requestCode == 3) deliverFeedUpdate();
    }

    /**
     * Opens the list of all tags of the post
     *
     * @param item The post whose tags are shown
     */
    @Override
    public void openPostTags(Post item) {

        // Posts without tags open nothing.
        if (item == null || !item.hasTags()) return;

        ArrayList tmpTagsList = new ArrayList<>();
        // The tags are copied into a new list for the parcelable extra.
        tmpTagsList.addAll(item.getTags());
        Intent intent = new Intent(this, ViewAllTagsActivity.class);
        intent.putParcelableArrayListExtra("extra_param_1", tmpTagsList);

        startActivity(intent);
    }
}
