package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline;

import android.view.View;

import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.utility.image.PostBottomSheet;

/**
 * The post options sheet of a {@link TimelineFragment}, for the hosts that have none of their own
 * (profile diary, settings, single post): they hand the {@link TimelineContract} calls for the
 * sheet over to {@link TimelineFragment#getFeedController()}.
 */
public class TimelinePresenter {

    private final TimelineFragment fragment;

    /**
     * Created on the first post opened, bound to the sheet in the fragment's layout.
     */
    private PostBottomSheet postBottomSheet;

    TimelinePresenter(TimelineFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Tells whether the post options sheet is expanded.
     */
    public boolean isPostSheetExpanded() {
        return postBottomSheet != null && postBottomSheet.isSheetExpanded();
    }

    /**
     * Collapses the post options sheet.
     */
    public void collapsePostSheet() {
        if (postBottomSheet != null) {
            postBottomSheet.collapseSheet();
        }
    }

    /**
     * Opens the options sheet of the post; isAuthor tells whether the user wrote it.
     */
    public void openPostOptions(String postId, boolean isAuthor) {
        // The sheet is in the host activity's layout.
        View root = fragment.getView() != null ? fragment.getView().getRootView() : null;
        // The sheet is made only once, and only when the view exists and the host is a
        // BaseActivity. Before that, nothing opens.
        if (postBottomSheet == null && root != null && fragment.getActivity() instanceof BaseActivity) {
            postBottomSheet = new PostBottomSheet((BaseActivity) fragment.getActivity());
            postBottomSheet.bindViews(root);
            // The sheet's results (delete, hide, follow) go to the fragment.
            postBottomSheet.setPostListener(fragment);
            // The fragment's onResume ran while the sheet was still null, so it is registered
            // here.
            postBottomSheet.register();
        }

        if (postBottomSheet != null) {
            // The same sheet is reused, bound to each post opened.
            postBottomSheet.bindPost(postId, isAuthor);
        }
    }

    /**
     * Opens the profile of the user, or of the interest when isInterest is set, through the host.
     */
    public void openProfile(String userId, boolean isInterest) {
        TimelineContract contract = fragment.getContract();
        if (contract != null) {
            contract.openProfile(userId, isInterest);
        }
    }

    void register() {
        if (postBottomSheet != null) {
            postBottomSheet.register();
        }
    }

    void unregister() {
        if (postBottomSheet != null) {
            postBottomSheet.unregister();
        }
    }
}
