/*
 * Shows each PostList as a row with a title and a horizontally scrolling strip of post cards,
 * which is rebuilt inside the row's card container on every bind. The adapter holds the lists, an
 * editable flag and an OnDiaryActionListener, and the first view holder falls back to its Activity
 * as that listener when none was given. Binding tags the scroll view with its position and reports
 * it through onListScrolled before filling the strip, then reports onListIndexBound at the end.
 * Card, add-picture and more taps go to the listener, which also supplies the Resources used for
 * text post colours.
 */
package app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rs.fensaria.highlanders_app.models.Post;
import rs.fensaria.highlanders_app.models.PostList;
import rs.fensaria.highlanders_app.models.enums.MemoryColorEnum;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;

import us.highlanders.app.R;

/**
 * RecyclerView.Adapter.
 * Adapter class used to provide Diary list lists to RecyclerView.
 */

public class DiaryListAdapter extends RecyclerView.Adapter<DiaryListAdapter.DiaryListViewHolder> {

    /**
     * Held by reference, so its order defines adapter positions and changes made by the caller
     * show up after a notify call.
     */
    private List<PostList> lists;
    /**
     * May start null; the first view holder built then sets this adapter field to the Activity
     * context when that implements OnDiaryActionListener, so every later holder uses the same
     * value.
     */
    private OnDiaryActionListener listener;

    /**
     * When true, an empty list named profilepictures or wallpictures shows an add-picture card
     * instead of the no-posts message.
     */
    private boolean editable;

    public DiaryListAdapter(List<PostList> lists, OnDiaryActionListener listener, boolean editable) {
        this.lists = lists;

        this.listener = listener;
        this.editable = editable;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from PostList.hashCode, so they stay stable only as long as that hash does;
        // RecyclerView uses them only when stable ids are turned on.
        return lists.get(position).hashCode();
    }

    @Override
    public void onBindViewHolder(DiaryListViewHolder holder, int position) {
        // The position goes along so the holder can tag the scroll view and report the row to the
        // listener.
        holder.bindList(lists.get(position), position);
    }

    @Override
    public DiaryListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.item_my_diary_main, parent, false);
        return new DiaryListViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return lists.size();
    }

    /**
     * Non-static so it can read and assign the adapter's listener and editable fields.
     */
    class DiaryListViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final HorizontalScrollView scrollView;
        private final ViewGroup cardContainer;
        private final TextView emptyView;

        DiaryListViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.list_name);
            scrollView = itemView.findViewById(R.id.scroll_view);
            cardContainer = itemView.findViewById(R.id.card_container);
            emptyView = itemView.findViewById(R.id.no_result);

            // When no listener was passed to the constructor, the Activity context is used if it
            // is one.
            if (listener == null && AppUtils.isContextValid(itemView.getContext()) && itemView.getContext() instanceof OnDiaryActionListener) {
                listener = (OnDiaryActionListener) itemView.getContext();
            }
        }

        /**
         * Binds list and data to the ViewHolder.
         *
         * @param list     to bind
         * @param position where to attach data
         */
        void bindList(final PostList list, final int position) {
            // A null list leaves the row as a previous bind left it, and onListIndexBound is not
            // called.
            if (list == null) {
                return;
            }

            titleView.setText(list.getNameToDisplay());

            // Rows whose layout lacks a scroll view get only the title and the final
            // onListIndexBound call.
            if (scrollView != null) {
                scrollView.setTag(null);
                scrollView.setTag(position);
                // Called before the cards are rebuilt, with the scroll view already tagged by this
                // position.
                listener.onListScrolled(position, scrollView);

                List<Post> posts = list.getPosts();
                final String name = list.getName();

                // The list must return a non-null posts list; an empty one has two outcomes,
                // chosen by editable and the list name.
                if (posts.isEmpty()) {
                    // Example: with editable true and name wallpictures the strip holds only the
                    // add-picture card; any other name, or editable false, hides the strip and
                    // shows the no_posts_in_list text.
                    if (editable && name != null && (name.equals("profilepictures") ||
                            name.equals("wallpictures"))) {
                        // Cleared because a recycled row may still hold another list's cards.
                        cardContainer.removeAllViews();
                        scrollView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);

                        // add card item
                        View addCard = LayoutInflater.from(cardContainer.getContext()).
                                inflate(R.layout.item_diary_add_picture, cardContainer, false);
                        if (addCard != null) {
                            addCard.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The captured list name tells the listener which picture list
                                    // the add card belongs to.
                                    listener.onAddPictureClick(name, v);
                                }
                            });
                            cardContainer.addView(addCard);
                        }
                    } else {
                        scrollView.setVisibility(View.GONE);
                        emptyView.setText(R.string.no_posts_in_list);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    scrollView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);

                    // A layout without the card container shows the strip but adds nothing to it.
                    if (cardContainer != null) {
                        // remove old views if present
                        cardContainer.removeAllViews();

                        Context context = cardContainer.getContext();
                        for (int i = 0; i < posts.size(); i++) {
                            Post post = posts.get(i);
                            // Null posts are skipped, and once the context is no longer valid
                            // every remaining post is skipped as well, leaving the strip partly
                            // filled.
                            if (post == null || !AppUtils.isContextValid(context)) {
                                continue;
                            }

                            // check post type
                            View v = LayoutInflater.from(context).
                                    inflate(post.getRightDiaryLayoutItem(), cardContainer, false);
                            // The card layout comes from post.getRightDiaryLayoutItem(), so each
                            // post type brings its own card; a null inflation result skips the
                            // post.
                            if (v == null) {
                                continue;
                            }

                            // Looked up for every card but used only for text posts.
                            TextView textView = v.findViewById(R.id.text);

                            // manage multimedia
                            if (post.isPicturePost() || post.isWebLinkPost()) {
                                ImageView preview = v.findViewById(R.id.post_preview);
                                if (preview != null) {
                                    // The image loads either through the context or straight into
                                    // the view, depending on AppUtils.useContextImageLoading.
                                    if (AppUtils.useContextImageLoading()) {
                                        ImageLoader.loadImage(preview.getContext(), post.getContent(false), preview);
                                    } else {
                                        ImageLoader.loadImage(preview, post.getContent(false));
                                    }
                                }
                            } else if (post.isVideoPost()) {
                                // Videos show the image from getVideoThumbnail rather than the
                                // post content.
                                ImageView videoThumbnail = v.findViewById(R.id.video_view_thumbnail);
                                if (videoThumbnail != null) {
                                    if (AppUtils.useContextImageLoading()) {
                                        ImageLoader.loadImage(videoThumbnail.getContext(), post.getVideoThumbnail(), videoThumbnail);
                                    } else {
                                        ImageLoader.loadImage(videoThumbnail, post.getVideoThumbnail());
                                    }
                                }
                            }

                            // Not part of the else-if chain above, so this check runs for every
                            // post.
                            if (post.isTextPost()) {
                                textView.setText(post.getCaption());
                                // Colours are resolved through listener.getResources(), so the
                                // listener must be set by this point.
                                textView.setTextColor(MemoryColorEnum.getColor(listener.getResources(), post.getTextColor()));

                                // Only CardView cards take the post's background colour; other
                                // root views keep their layout background.
                                if (v instanceof CardView) {
                                    CardView cardView = (CardView) v;
                                    cardView.setCardBackgroundColor(post.getBackgroundColor(listener.getResources()));
                                }
                            }

                            // The cast needs the card's layout params to be
                            // LinearLayout.LayoutParams, which holds when cardContainer is a
                            // LinearLayout, because inflate with a parent and false builds params
                            // from that parent; only the first card gets a 20dp start margin,
                            // converted to pixels for the screen density.
                            if (i == 0) {
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
                                params.setMarginStart(AppUtils.dpToPx(20, v.getResources()));
                                v.setLayoutParams(params);
                            }

                            // add selection listener
                            v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // post is declared inside the loop body and never reassigned,
                                    // so each card's click captures its own post id.
                                    openPost(list.getName(), post.getId());
                                }
                            });

                            cardContainer.addView(v);
                        }

                        // A trailing more card is added only when list.hasMoreData() is true.
                        if (list.hasMoreData()) {
                            View moreContainer = LayoutInflater.from(context).
                                    inflate(R.layout.item_diary_more_post, cardContainer, false);
                            if (moreContainer != null) {
                                moreContainer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The null id is how the listener can tell the more card
                                        // from a post card.
                                        openPost(list.getName(), null);
                                    }
                                });

                                // set margin for the link
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) moreContainer.getLayoutParams();
                                // A 20dp end margin on the last item mirrors the first card's
                                // start margin, insetting the strip on both sides.
                                params.setMarginEnd(AppUtils.dpToPx(20, moreContainer.getResources()));
                                moreContainer.setLayoutParams(params);

                                cardContainer.addView(moreContainer);
                            }
                        }
                    }
                }
            }

            // Runs on every bind except a null list, including rows without a scroll view.
            listener.onListIndexBound(position);
        }

        private void openPost(String name, String id) {
            // Post cards and the more card both go through here, so they share one listener call.
            listener.onMoreClick(name, id);
        }
    }

    /**
     * Interface definition for click callbacks.
     */

    public interface OnDiaryActionListener {
        void onAddPictureClick(String name, View view);
        /**
         * Receives the row position and its tagged scroll view before the strip is rebuilt.
         */
        void onListScrolled(int i, HorizontalScrollView view);
        void onListIndexBound(int i);
        void onMoreClick(String name, String id);
        /**
         * Supplies the Resources for text post colours; an Activity listener already meets this
         * through its own getResources.
         */
        Resources getResources();
    }
}
