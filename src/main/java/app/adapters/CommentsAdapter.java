/*
 * Shows a post's comments in a RecyclerView, using each comment's level as the view type. Level 1
 * rows inflate the sub-comment layout and every other level uses the top-level layout.
 * onBindViewHolder fills a row through CommentViewHolder.bind, then hides the last row's divider
 * and indents a divider that sits above a sub-comment. Row taps reach the context the rows were
 * inflated with when it implements Listener. The current user and the post decide which buttons
 * show.
 */
package app.adapters;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rs.fensaria.highlanders_app.models.HLUser;
import rs.fensaria.highlanders_app.models.InteractionComment;
import rs.fensaria.highlanders_app.models.InteractionPost;
import rs.fensaria.highlanders_app.models.Post;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;

import us.highlanders.app.R;

public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.CommentViewHolder> {

    private List<InteractionComment> comments;
    private final HLUser currentUser;
    /**
     * Not final, because setPost replaces it so that later binds take the reply button's
     * visibility from the new post's canCommentPost.
     */
    private Post post;

    public CommentsAdapter(List<InteractionComment> comments, HLUser currentUser, Post post) {
        this.comments = comments;
        this.currentUser = currentUser;
        this.post = post;
    }

    /**
     * With three comments, position 2 binds with its divider hidden because 2 equals size minus
     * one, and setIndent is skipped because 3 is not greater than 3. Position 1 gets its divider
     * indent from the view type of position 2.
     */
    @Override
    public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {

        //Bind the comment object onto the viewholder
        holder.bind(comments.get(position), currentUser, post);

        //Hide the divider if it is the last item
        holder.setDividerVisible(position != comments.size() - 1);

        //If you have a next item to compare to, set the margin accordingly
        if (comments.size() > position + 1)
            holder.setIndent(getItemViewType(position + 1));
    }

    /**
     * RecyclerView reads these ids only when stable ids are enabled. A null comment maps to 0 and
     * any other comment to its hashCode.
     */
    @Override
    public long getItemId(int position) {

        if (comments.get(position) != null)
            return comments.get(position).hashCode();
        else return 0;
    }

    /**
     * The level doubles as the layout selector in onCreateViewHolder. A null comment falls back to
     * the base adapter's type, 0, which selects the top-level layout.
     */
    @Override
    public int getItemViewType(int position) {

        InteractionComment comment = comments.get(position);

        if (comment != null)
            return comment.getLevel();

        return super.getItemViewType(position);
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        int viewId = R.layout.item_interact_comments;
        // Level 0 and any level other than 1 keep the top-level layout, so only level 1 switches
        // to the sub-comment layout.
        switch (viewType) {
            case 0: break;
            case 1: viewId = R.layout.item_interact_sub_comment; break;
        }

        return new CommentViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(viewId, parent, false));
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    public void setPost(Post post) {
        this.post = post;
    }

    /**
     * Static, so it holds no adapter reference, and bind receives the current user and the post on
     * each call instead.
     */
    static class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView profileImage;
        private final TextView userNameText;
        final TextView messageText, detailsText;
        final View replyButton, dotsButton, heartButton, divider;
        private InteractionComment comment;
        /**
         * Taken from the view's context in the constructor. When that context is not a Listener
         * this stays null and onClick ignores every tap.
         */
        private Listener listener;

        CommentViewHolder(View view) {
            super(view);

            profileImage = view.findViewById(R.id.user_profile_pic);
            userNameText = view.findViewById(R.id.user_name);
            messageText = view.findViewById(R.id.text);
            detailsText = view.findViewById(R.id.comment_details);
            replyButton = view.findViewById(R.id.reply_btn);
            dotsButton = view.findViewById(R.id.horizontal_dots);
            heartButton = view.findViewById(R.id.heart);
            heartButton.setSelected(false);
            divider = view.findViewById(R.id.divider);
            ViewGroup subCommentsContainer = view.findViewById(R.id.sub_comment_container);

            replyButton.setOnClickListener(this);
            dotsButton.setOnClickListener(this);
            heartButton.setOnClickListener(this);
            profileImage.setOnClickListener(this);

            Resources resources = heartButton.getResources();
            AppUtils.dpToPx(5, resources);
            AppUtils.dpToPx(6, resources);
            AppUtils.dpToPx(10, resources);

            if (AppUtils.isContextValid(view.getContext()) && view.getContext() instanceof Listener)
                listener = (Listener) view.getContext();
        }

        //Method to bind a given comment object onto this viewholder
        void bind(InteractionComment comment, HLUser currentUser, Post post) {

            if (comment == null)
                return;

            this.comment = comment;
            // Without a usable author URL the placeholder is set explicitly, so a recycled row
            // does not keep another author's avatar.
            if (AppUtils.isStringValid(comment.getAuthorUrl()))
                ImageLoader.loadAvatar(profileImage.getContext(), comment.getAuthorUrl(), profileImage);
            else profileImage.setImageResource(R.drawable.ic_profile_placeholder);

            //Set the messageText
            userNameText.setText(comment.getAuthor());
            messageText.setText(comment.getMessage());
            String timeStamp = InteractionPost.getTimeStamp(detailsText.getResources(), comment.getCreationDate());
            detailsText.setText(new StringBuilder()
                    .append(timeStamp)
                    .append("."));

            //Hide the reply button for sub comments or if the post cannot be commented
            boolean enableFeature = post != null && post.canCommentPost();
            replyButton.setVisibility(comment.isSubComment() || !enableFeature ? View.GONE : View.VISIBLE);

            //Hide the heart button if it is your own comment
            heartButton.setVisibility(comment.isActingUserCommentAuthor(currentUser) ? View.GONE : View.VISIBLE);
            // Marks whether the current user liked this comment, and it is set even when the heart
            // is hidden.
            heartButton.setSelected(comment.isYouLiked());
        }

        /**
         *
         * @param isVisible true if the divider is to be displayed, false otherwise
         */
        void setDividerVisible(boolean isVisible) {
            divider.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }

        /**
         *
         * @param type the view type of the next comment, used to adjust the divider margin
         */
        void setIndent(int type) {

            // A next row of type 1 gives a 35dp start margin and any other type gives 0dp,
            // converted to pixels with the divider's resources.
            int it;
            switch (type) {
                case 1: it = 35; break;
                default: it = 0;
            }

            //The divider start margin is increased when the next comment is a subcomment
            ((LinearLayout.LayoutParams)divider.getLayoutParams()).setMarginStart(AppUtils.dpToPx(it, divider.getResources()));
        }

        @Override
        public void onClick(View view) {

            // While the sliding panel is expanded, every button only collapses it.
            if (listener == null) return;

            if (listener.isSlidingPanelExpanded()) {
                listener.collapseSlidingPanel();
                return;
            }

            // Profile taps pass only the author id, the other buttons pass the bound comment, and
            // clicks from any other view do nothing.
            switch (view.getId()) {
                case R.id.user_profile_pic: listener.onProfileClicked(comment.getAuthorId()); break;
                case R.id.horizontal_dots: listener.onDotsClicked(comment); break;
                case R.id.reply_btn: listener.onReplyClicked(comment); break;
                case R.id.heart: listener.onHeartClicked(comment); break;
            }
        }
    }

    /**
     * isSlidingPanelExpanded is checked before every other call, so while it returns true a tap
     * only triggers collapseSlidingPanel.
     */
    public interface Listener {

        void collapseSlidingPanel();
        void onDotsClicked(InteractionComment comment);
        void onReplyClicked(InteractionComment comment);
        void onHeartClicked(InteractionComment comment);
        void onProfileClicked(String userID);
        boolean isSlidingPanelExpanded();
    }
}
