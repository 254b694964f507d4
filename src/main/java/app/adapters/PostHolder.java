package app.adapters;

import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.InteractionsViewerActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineContract;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineFragment;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.models.InteractionPost;
import rs.fensaria.highlanders_app.models.Post;
import rs.fensaria.highlanders_app.models.enums.MemoryColorEnum;
import rs.fensaria.highlanders_app.utility.AppUtils;

import us.highlanders.app.R;

/**
 * Base of the timeline rows: binds what every post shows (author, caption, tags, hearts, comments
 * and shares) and hands the row's taps to the host through the {@link TimelineContract}. A double
 * tap on the post sends it a heart; a single tap goes to {@link #onSingleTapConfirmed(MotionEvent)}.
 */
public abstract class PostHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    protected final TimelineFragment fragment;
    protected final TimelineContract contract;

    /**
     * The post's media (its text for a text post), and the area holding the caption and actions.
     */
    protected final View mainView, contentView;
    private final TextView captionView, authorView, heartsCountView, commentsCountView, sharesCountView;
    private final View tagsView;

    /**
     * Play and pause controls of the media rows; a recycled row shows its play control again.
     */
    protected View playControlView, pauseControlView;

    protected Post currentPost;
    protected Integer position;

    /**
     * False when the last tap only closed the host's open post sheet; subclasses check it after
     * calling onClick.
     */
    protected boolean clicksEnabled = true;

    /**
     * Listens for clicks only on the ids this row's layout has. Taps on the media go through the
     * gesture detector.
     */
    public PostHolder(View v, TimelineFragment fragment, TimelineContract contract) {
        super(v);
        this.fragment = fragment;
        this.contract = contract;

        mainView = v.findViewById(R.id.main_view);
        contentView = v.findViewById(R.id.content);
        captionView = v.findViewById(R.id.post_caption);
        authorView = v.findViewById(R.id.user_name);
        heartsCountView = v.findViewById(R.id.count_hearts_post);
        commentsCountView = v.findViewById(R.id.count_comments);
        sharesCountView = v.findViewById(R.id.count_shares);
        tagsView = v.findViewById(R.id.more_tags);

        int[] clickableIds = {R.id.post_caption, R.id.user_name, R.id.heart_icon, R.id.count_hearts_post,
                R.id.comment_btn, R.id.count_comments, R.id.count_shares, R.id.pin_icon, R.id.more_tags,
                R.id.more_options};
        for (int id : clickableIds) {
            View view = v.findViewById(id);
            // Subclass layouts may lack some of these views, so missing ids are skipped.
            if (view != null) view.setOnClickListener(this);
        }

        final GestureDetector gestureDetector = new GestureDetector(v.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        // The down event must be claimed. Otherwise the row gets no more events of
                        // the gesture, and neither taps nor double taps are detected.
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        // This fires only once the double-tap timeout has passed, so a double tap
                        // never also counts as a single tap.
                        return PostHolder.this.onSingleTapConfirmed(e);
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // Unlike other taps, a double tap does not go through checkClicksEnabled.
                        // It sends a heart even while the post sheet is open, and is held back
                        // only by isActionBlocked.
                        sendHeart();
                        return true;
                    }
                });
        mainView.setOnTouchListener((view, event) -> gestureDetector.onTouchEvent(event));
    }

    /**
     * Null when the row has no fragment, or when the fragment's activity is not a BaseActivity.
     */
    public BaseActivity getHostActivity() {
        return fragment != null && fragment.getActivity() instanceof BaseActivity ?
                (BaseActivity) fragment.getActivity() : null;
    }

    public void bindPost(Post post) {
        currentPost = post;

        // A text post shows its text as the post itself, so the caption line stays empty.
        if (post.isTextPost() && mainView instanceof TextView) {
            ((TextView) mainView).setText(post.getCaption());
            ((TextView) mainView).setTextColor(MemoryColorEnum.getColor(mainView.getResources(), post.getTextColor()));
            mainView.setBackgroundColor(post.getBackgroundColor(mainView.getResources()));
        }
        if (captionView != null) {
            // Text posts never show the caption line. Other posts show it only when the caption is
            // a valid string.
            boolean showCaption = !post.isTextPost() && AppUtils.isStringValid(post.getCaption());
            captionView.setText(showCaption ? post.getCaption() : null);
            captionView.setVisibility(showCaption ? View.VISIBLE : View.GONE);
        }
        if (authorView != null) authorView.setText(post.getAuthor());
        if (tagsView != null) tagsView.setVisibility(post.hasTags() ? View.VISIBLE : View.GONE);

        // Counts are bound last, by the same method onAttached uses.
        bindCounts(post);
    }

    private void bindCounts(Post post) {
        if (heartsCountView != null) heartsCountView.setText(String.valueOf(post.getCountHeartsPost()));
        if (commentsCountView != null) commentsCountView.setText(String.valueOf(post.getCountComments()));
        if (sharesCountView != null) sharesCountView.setText(String.valueOf(post.getCountShares()));
    }

    public void setItemPosition(int position) {
        this.position = position;
    }

    /**
     * Replaces the post without rebinding any view.
     */
    public void setPost(Post post) {
        currentPost = post;
    }

    /**
     * The counts may have changed while the row was off screen (hearts, comments of the overlay).
     */
    public void onAttached(Post post) {
        bindCounts(post);
    }

    /**
     * A recycled media row starts over with play shown and pause hidden.
     */
    public void onRecycled() {
        if (playControlView != null) playControlView.setVisibility(View.VISIBLE);
        if (pauseControlView != null) pauseControlView.setVisibility(View.GONE);
    }

    /**
     * A tap while the host's post sheet is open only closes the sheet.
     */
    private boolean checkClicksEnabled() {
        // The result is kept in clicksEnabled for subclasses that override onClick or
        // onSingleTapConfirmed.
        clicksEnabled = !contract.isPostSheetExpanded();
        if (!clicksEnabled) contract.collapsePostSheet();
        return clicksEnabled;
    }

    /**
     * Returns true when the tap is for the row; a text post then opens its text full screen.
     */
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Returning false leaves the tap unconsumed. It also does so when no post is bound yet.
        if (!checkClicksEnabled() || currentPost == null) return false;

        if (currentPost.isTextPost()) contract.showMessage(currentPost.getCaption(), mainView);
        return true;
    }

    @Override
    public void onClick(View v) {
        if (!checkClicksEnabled() || currentPost == null) return;

        switch (v.getId()) {
            case R.id.post_caption:
                contract.showMessage(currentPost.getCaption(), v);
                break;
            case R.id.more_tags:
                contract.openPostTags(currentPost);
                break;
            case R.id.user_name:
                contract.openProfile(currentPost.getAuthorId(), currentPost.isInterest());
                break;
            case R.id.heart_icon:
                sendHeart();
                break;
            case R.id.comment_btn:
                // The host is refreshed before the comment overlay opens.
                if (!isActionBlocked()) {
                    contract.refresh();
                    contract.openCommentOverlay(currentPost.getId());
                }
                break;
            case R.id.count_hearts_post:
                openInteractions(InteractionPost.Type.HEARTS);
                break;
            case R.id.count_comments:
                openInteractions(InteractionPost.Type.COMMENT);
                break;
            case R.id.count_shares:
                openInteractions(InteractionPost.Type.SHARE);
                break;
            case R.id.pin_icon:
                openInteractions(InteractionPost.Type.PIN);
                break;
            case R.id.more_options:
                if (!isActionBlocked()) {
                    // Whether the active user wrote the post is read from the host's Realm.
                    contract.openPostOptions(currentPost.getId(),
                            currentPost.isActiveUserAuthor(getHostActivity().getRealm()));
                }
                break;
        }
    }

    private boolean isActionBlocked() {
        // Both arguments come from the host activity, so this needs a BaseActivity host.
        return AppUtils.isActionBlocked(getHostActivity(), getHostActivity().getCurrentUser());
    }

    private void sendHeart() {
        if (currentPost != null && !isActionBlocked()) {
            fragment.sendHeart(currentPost);
        }
    }

    /**
     * Opens the hearts, comments, shares or lists of the post on the chosen tab.
     */
    private void openInteractions(InteractionPost.Type type) {
        if (isActionBlocked()) return;

        // Every tab starts from its first page, whatever an earlier post left in the counters.
        HLApp.heartsPage = HLApp.commentsPage = HLApp.sharesPage = 1;

        Intent intent = new Intent(getHostActivity(), InteractionsViewerActivity.class);
        // The tab to open and the post id go under the keys the viewer reads.
        intent.putExtra("extra_param_2", type);
        intent.putExtra("extra_param_3", currentPost.getId());
        getHostActivity().startActivity(intent);
    }
}
