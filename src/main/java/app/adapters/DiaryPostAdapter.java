/*
 * Shows a flat list of posts, each row inflated from the layout resource the post itself names.
 * That layout id doubles as the view type, so onCreateViewHolder inflates viewType directly.
 * PostViewHolder sets the row's margins, date, media preview, caption and selection overlay, and
 * passes taps and long presses to PostListener. Selection state lives in the listener, which is
 * asked on every bind, so the overlay changes only when the host has rows rebound.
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

public class DiaryPostAdapter extends RecyclerView.Adapter<DiaryPostAdapter.PostViewHolder> {

    private List<Post> posts;
    private PostListener listener;

    public DiaryPostAdapter(List<Post> posts, PostListener listener) {
        this.posts = posts;
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        return posts.get(position).hashCode();
    }

    @Override
    public int getItemViewType(int position) {

        Post post = posts.get(position);

        if (post != null) {
            // Only valid if getRightDiaryLayoutItem returns a layout resource. A null post, which
            // binds nothing, takes the text post layout.
            return post.getRightDiaryLayoutItem();
        }

        return R.layout.item_diary_post_text;

    }

    @Override
    public void onBindViewHolder(@NonNull PostViewHolder holder, int position) {
        holder.bind(posts.get(position), position);
    }

    @NonNull
    @Override
    public PostViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is the layout resource id returned by getItemViewType, inflated as is.
        return new PostViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType,
                parent, false));
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    class PostViewHolder extends RecyclerView.ViewHolder {

        private final View itemView;
        private final TextView textView;
        private final ImageView previewImage;
        private final View noMessageIcon;
        private final TextView dateView;
        private final View selectionOverlay;

        PostViewHolder(View itemView) {

            super(itemView);

            this.itemView = itemView;

            textView = itemView.findViewById(R.id.text);
            previewImage = itemView.findViewById(R.id.post_preview);
            noMessageIcon = itemView.findViewById(R.id.icon_no_message);
            dateView = itemView.findViewById(R.id.date);

            selectionOverlay = itemView.findViewById(R.id.selection_overlay);

        }

        void bind(Post post, int position) {

            if (post == null) {
                return;
            }

            if (itemView != null) {

                // 5 dp is converted to pixels and applied on all four sides. The cast relies on
                // the RecyclerView parent having supplied the params at inflation.
                int margin = AppUtils.dpToPx(5f, itemView.getResources());

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                params.setMargins(margin, margin, margin, margin);
                itemView.setLayoutParams(params);

                // When there is no date, the date is hidden, so a recycled holder shows no older
                // date.
                if (dateView != null && post.getCreationDate() != null) {
                    // A new formatter in the device's default locale is built on each bind.
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                    dateView.setText(sdf.format(post.getCreationDate()));
                    dateView.setVisibility(View.VISIBLE);
                } else if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }

                // Picture and web-link posts load getContent(false), and video posts load their
                // thumbnail. AppUtils.useContextImageLoading chooses the ImageLoader call form.
                if (post.isPicturePost() || post.isWebLinkPost()) {

                    if (previewImage != null) {
                        if (AppUtils.useContextImageLoading()) {
                            ImageLoader.loadImage(previewImage.getContext(),
                                    post.getContent(false), previewImage);
                        } else {
                            ImageLoader.loadImage(previewImage, post.getContent(false));
                        }
                    }

                } else if (post.isVideoPost()) {

                    ImageView thumb = itemView.findViewById(R.id.video_view_thumbnail);

                    if (thumb != null) {

                        if (AppUtils.useContextImageLoading()) {
                            ImageLoader.loadImage(thumb.getContext(),
                                    post.getVideoThumbnail(), thumb);
                        } else {
                            ImageLoader.loadImage(thumb, post.getVideoThumbnail());
                        }
                    }

                } else if (post.isAudioPost()) {
                    // Audio posts show the no-message icon.
                    noMessageIcon.setVisibility(View.VISIBLE);
                }

                if (post.isTextPost()) {
                    textView.setText(post.getCaption());
                }

                // Shown only when the listener reports this post id as selected.
                selectionOverlay.setVisibility(listener.isPostSelected(post.getId()) ?
                        View.VISIBLE : View.GONE);

                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // position is the value passed to bind and captured by the handler.
                        listener.onPostClick(post.getId(), position);
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        listener.onPostLongClick(v, post);
                        // Returning true consumes the long press, so no plain click follows it.
                        return true;
                    }
                });

            }

        }

    }

    public interface PostListener {

        boolean isPostSelected(String postId);

        void onPostLongClick(View view, Post post);

        void onPostClick(String postId, int position);

    }

}
