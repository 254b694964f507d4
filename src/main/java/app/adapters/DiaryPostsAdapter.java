/*
 * Displays diary posts in a RecyclerView where each post's own layout resource id is the view
 * type, so onCreateViewHolder inflates it without a lookup. PostViewHolder.bind fills only the
 * views a given layout contains and loads the preview or video thumbnail image. It also shows a
 * selection overlay when the Listener says the post is selected. The selection lives in
 * selectedId, which the adapter hands to the Listener both when deciding the overlay and on each
 * click. Clicks also pass the adapter itself, so the Listener can refresh rows.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import rs.fensaria.highlanders_app.models.Post;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;

import us.highlanders.app.R;

public class DiaryPostsAdapter extends RecyclerView.Adapter<DiaryPostsAdapter.PostViewHolder> {

    private List<Post> posts;
    private Listener listener;
    /**
     * May be null. setSelectedId only stores it, so a row shows a new selection after its next
     * bind.
     */
    private String selectedId;

    /**
     * Package-private, so only code in app.adapters can construct this adapter.
     */
    DiaryPostsAdapter(List<Post> posts, Listener listener) {
        this.posts = posts;
        this.listener = listener;
    }

    /**
     * The view type is the layout resource id itself, which onCreateViewHolder inflates directly;
     * a null post, which binds nothing, takes the text post layout.
     */
    @Override
    public int getItemViewType(int position) {
        Post post = posts.get(position);
        if (post != null)
            return post.getRightDiaryLayoutItem();
        return R.layout.item_diary_post_text;
    }

    @Override
    public void onBindViewHolder(@NonNull DiaryPostsAdapter.PostViewHolder holder, int position) {
        holder.bind(posts.get(position), position);
    }

    @Override
    public long getItemId(int position) {
        return posts.get(position).hashCode();
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    @NonNull
    @Override
    public DiaryPostsAdapter.PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType and is inflated as a layout id as it is.
        return new PostViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }

    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
    }

    class PostViewHolder extends RecyclerView.ViewHolder {

        private final TextView dateText;
        private final TextView textView;
        private final ImageView previewImage;
        private final View iconNoMessage, selectionOverlay;
        private final View rootView;

        /**
         * Any lookup returns null when the layout lacks that view. dateText and previewImage are
         * null-checked in bind, but textView, iconNoMessage and selectionOverlay are used directly
         * and must exist in every layout that reaches them.
         */
        PostViewHolder(View view) {
            super(view);
            rootView = view;
            textView = view.findViewById(R.id.text);
            previewImage = view.findViewById(R.id.post_preview);
            iconNoMessage = view.findViewById(R.id.icon_no_message);
            dateText = view.findViewById(R.id.date);
            selectionOverlay = view.findViewById(R.id.selection_overlay);
        }

        void bind(final Post post, final int position) {

            if (post == null) return;

            if (rootView != null) {

                // The date is hidden when this post has none, so a recycled view keeps no
                // earlier date.
                if (dateText != null && post.getCreationDate() != null) {
                    // A new formatter is created on each bind and uses the device's default locale
                    // for the month name.
                    SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                    dateText.setText(formatter.format(post.getCreationDate()));
                    dateText.setVisibility(View.VISIBLE);
                } else if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }

                // Picture and web link posts both load getContent(false) into the preview.
                // useContextImageLoading picks between the context-based and view-based
                // ImageLoader calls.
                if (post.isPicturePost() || post.isWebLinkPost()) {

                    //Set the content images on the imageviews
                    if (previewImage != null) {
                        if (AppUtils.useContextImageLoading())
                            ImageLoader.loadImage(previewImage.getContext(), post.getContent(false), previewImage);
                        else ImageLoader.loadImage(previewImage, post.getContent(false));
                    }

                } else if (post.isVideoPost()) {

                    // Looked up on each bind rather than cached in the constructor, and a layout
                    // without this view skips the thumbnail load.
                    ImageView thumbnail = rootView.findViewById(R.id.video_view_thumbnail);
                    if (thumbnail != null){
                        //Set the first frame of video
                        if (AppUtils.useContextImageLoading())
                            ImageLoader.loadImage(thumbnail.getContext(), post.getVideoThumbnail(), thumbnail);
                        else ImageLoader.loadImage(thumbnail, post.getVideoThumbnail());
                    }

                } else if (post.isAudioPost()) {

                    //Show the no-message icon for audio posts
                    iconNoMessage.setVisibility(View.VISIBLE);
                }

                // Checked apart from the media chain above, so the caption is set whenever
                // isTextPost is true, even for a post that also matched a media kind.
                if (post.isTextPost()) {
                    // Set the caption for text posts
                    textView.setText(post.getCaption());
                }

                //Show the selection overlay if this post is the selected one
                selectionOverlay.setVisibility(listener.isPostSelected(selectedId, post.getId()) ? View.VISIBLE : View.GONE);

                // The listener receives the adapter so it can refresh items; the position comes
                // from getAdapterPosition() at click time, not the bound position.
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onPostClick(selectedId, post.getId(), getAdapterPosition(), asAdapter());
                    }
                });

                // Returning true consumes the long press, so the click listener does not also
                // fire.
                rootView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        listener.onPostLongPress(view, post);
                        return true;
                    }
                });

            }
        }
    }

    /**
     * Returns the outer adapter from inside the anonymous click listener, where this would refer
     * to the listener.
     */
    private RecyclerView.Adapter asAdapter() {
        return DiaryPostsAdapter.this;
    }

    /**
     * isPostSelected and onPostClick receive the stored selectedId as the previous id, next to the
     * post's own id.
     */
    public interface Listener {

        boolean isPostSelected(String previousId, String currentId);
        void onPostClick(String previousId, String postId, int position, RecyclerView.Adapter adapter);
        void onPostLongPress(View view, Post post);
    }
}
