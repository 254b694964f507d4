package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline;

import android.content.res.Resources;
import android.view.View;

import io.realm.Realm;

import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.models.Post;
import rs.fensaria.highlanders_app.utility.image.FeedManager;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;

/**
 * Interface meant to communicate with the {@link TimelineFragment}.
 */
public interface TimelineContract {

    void setFeedListener(FeedManager.FeedListener feedListener);

    /**
     * Opens the profile of the user (or interest, when isInterest is true) with id userId.
     */
    void openProfile(String userId, boolean isInterest);

    /**
     * Opens the options sheet of the post with postId; isAuthor tells whether the user is its
     * author.
     */
    void openPostOptions(String postId, boolean isAuthor);

    /**
     * Opens the comment overlay of the post with id postId.
     */
    void openCommentOverlay(String postId);

    void refresh();

    void openPostTags(Post post);

    void setLastPostPosition(int position);

    void setPosition(int position);

    void collapsePostSheet();

    void showMessage(String message, View snackbarAnchor);

    ImageLoader getImageLoader();

    int getPostCount();

    boolean isPostSheetExpanded();

    int getItemCount();

    FeedManager getFeedManager();

    BaseActivity getBaseActivity();

    /**
     * May be null, as the return type is a boxed Integer.
     */
    Integer getLastPostPosition();

    View getRootView();

    /**
     * Returns how many posts to skip for the next request; a refresh is expected to return zero so
     * the feed reloads from the start.
     */
    int computeFeedSkip(Realm realm, TimelineFragment.FeedRequest request, boolean isRefresh);

    Resources getResources();
}
