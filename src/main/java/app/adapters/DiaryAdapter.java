/*
 * Shows a list of SearchResult entries in a RecyclerView. Each entry becomes either a horizontal
 * strip of post cards (view type 0) or a three-column grid of interests or users (view type 1),
 * chosen by its UI type. getItemViewType picks the type, onCreateViewHolder inflates the matching
 * holder, and onBindViewHolder casts the holder and binds it only when the payload kind fits that
 * type. Both holders share one DiaryListener, which receives clicks, scroll-view and bind notices
 * and supplies Resources. Every bind removes and rebuilds the holder's child views, so a recycled
 * row never keeps cards or grid cells from its earlier entry.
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

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rs.fensaria.highlanders_app.models.HLUserGeneric;
import rs.fensaria.highlanders_app.models.Interest;
import rs.fensaria.highlanders_app.models.InterestCategory;
import rs.fensaria.highlanders_app.models.Post;
import rs.fensaria.highlanders_app.models.PostList;
import rs.fensaria.highlanders_app.models.UsersBundle;
import rs.fensaria.highlanders_app.models.enums.GlobalSearchTypeEnum;
import rs.fensaria.highlanders_app.models.enums.MemoryColorEnum;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;

import us.highlanders.app.R;

public class DiaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied, so the caller's later changes to this list are what the
     * adapter reads.
     */
    private List<SearchResult> items;
    private DiaryListener listener;

    public DiaryAdapter(List<SearchResult> items, DiaryListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // View type 1 gets the squared grid holder. Every other value gets the diary list holder,
        // including 0 and the 0 that the base class returns for null or unmatched items.
        DiaryListViewHolder viewHolder = new DiaryListViewHolder(LayoutInflater.from(
                parent.getContext()).inflate(R.layout.item_my_diary_main, parent, false), listener);

        switch (viewType) {
            case 1:
                return new SearchSectionViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_global_search_squared, parent, false), listener);
            default:
                return viewHolder;
        }

    }

    @Override
    public long getItemId(int position) {
        // Built from the entry's hashCode, so two equal entries share an id.
        return items.get(position).hashCode();
    }

    @Override
    public int getItemViewType(int position) {

        // Null entries and UI types other than SQUARED and CARDS fall through to super, which
        // returns 0. onBindViewHolder then does nothing for a null entry.
        SearchResult item = items.get(position);

        if (item != null) {
            switch (item.getUiType()) {
                case SQUARED:
                    return 1;
                case CARDS:
                    return 0;
                default:
                    break;
            }
        }

        return super.getItemViewType(position);

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        SearchResult item = items.get(position);

        if (item != null) {
            // The type is recomputed here and matches the one the holder was created for, so the
            // casts below hold. A CARDS entry binds only when it is stories, and a SQUARED entry
            // only when it is users or interests; any other pairing leaves the holder unbound.
            switch (getItemViewType(position)) {

                case 0:
                    if (item.isStories()) {
                        ((DiaryListViewHolder) holder).bind((PostList) item.getPayload(), item.getTitle(),
                                position);
                    }
                    break;

                case 1:

                    if (item.isUsers() || item.isInterests()) {

                        SearchSectionViewHolder viewHolder = ((SearchSectionViewHolder) holder);

                        viewHolder.bind(item.getPayload());
                        // Only the click handlers read the search type, so setting it after bind
                        // still takes effect before any tap.
                        viewHolder.setSearchType(item.getType());

                        // Rows after the first get a smaller top padding; a holder recycled back
                        // to position 0 gets the layout's padding again.
                        if (position > 0) {
                            // For rows after the first, the top uses 10 dp converted to pixels,
                            // while the sides and bottom keep the activity_margin_lg dimension.
                            int padding = viewHolder.itemView.getResources().getDimensionPixelSize(R.dimen.activity_margin_lg);
                            int paddingTop = AppUtils.dpToPx(10f,
                                    viewHolder.itemView.getResources());
                            viewHolder.itemView.setPadding(padding, paddingTop, padding, padding);
                        } else {
                            int padding = viewHolder.itemView.getResources().getDimensionPixelSize(R.dimen.activity_margin_lg);
                            viewHolder.itemView.setPadding(padding, padding, padding, padding);
                        }
                    }

                    break;

            }
        }

    }

    /**
     * A static class, so it reaches the host only through its own listener field. It renders one
     * post list as a horizontally scrolling row of cards, followed by an optional "more" card.
     */
    static class DiaryListViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final HorizontalScrollView scrollView;
        private final ViewGroup cardContainer;
        private final TextView noResultView;
        private final DiaryListener listener;

        /**
         * The click handlers read this at click time, so a tap reports the id from the latest
         * bind, not from when the card was built.
         */
        private String listId;

        DiaryListViewHolder(View itemView, DiaryListener listener) {

            super(itemView);

            titleView = itemView.findViewById(R.id.list_name);
            scrollView = itemView.findViewById(R.id.scroll_view);
            cardContainer = itemView.findViewById(R.id.card_container);
            noResultView = itemView.findViewById(R.id.no_result);
            this.listener = listener;

        }

        /**
         * A null list returns before anything changes, and onListBound is not called for it.
         */
        void bind(PostList list, String listId, int position) {

            if (list == null) {
                return;
            }

            this.listId = listId;

            titleView.setText(list.getNameToDisplay());

            if (scrollView != null) {

                // The scroll view is tagged with the row position before it is handed to
                // onScrollViewReady.
                scrollView.setTag(null);
                scrollView.setTag(position);

                // This runs before the cards are rebuilt, so at this moment the listener sees the
                // scroll view with its children from the previous bind.
                listener.onScrollViewReady(position, scrollView);

                List<Post> posts = list.getPosts();

                // An empty list hides the strip and shows the no-posts text. The container is not
                // cleared here, but it stays hidden.
                if (posts.isEmpty()) {
                    scrollView.setVisibility(View.GONE);
                    noResultView.setText(R.string.no_posts_in_list);
                    noResultView.setVisibility(View.VISIBLE);
                } else {

                    scrollView.setVisibility(View.VISIBLE);
                    noResultView.setVisibility(View.GONE);

                    if (cardContainer != null) {

                        // Holders are recycled, so without this the cards of the previous list
                        // would pile up ahead of the new ones.
                        cardContainer.removeAllViews();
                        Context context = cardContainer.getContext();

                        for (int i = 0; i < posts.size(); i++) {

                            Post post = posts.get(i);

                            // Null posts are skipped without shifting i. If post 0 is null, no
                            // card gets the start margin applied below. An invalid context skips
                            // every post.
                            if (post != null && AppUtils.isContextValid(context)) {

                                // Each post picks its own card layout. Inflating with the
                                // container as parent but not attached gives the card the
                                // container's layout params.
                                View view = LayoutInflater.from(context).inflate(
                                        post.getRightDiaryLayoutItem(), cardContainer, false);

                                if (view != null) {

                                    TextView textView = view.findViewById(R.id.text);

                                    // Picture and web-link posts load getContent(false) into the
                                    // preview, and video posts load their thumbnail.
                                    // AppUtils.useContextImageLoading chooses between the two
                                    // ImageLoader call forms.
                                    if (post.isPicturePost() || post.isWebLinkPost()) {

                                        ImageView previewImage = view.findViewById(R.id.post_preview);

                                        if (previewImage != null) {
                                            if (AppUtils.useContextImageLoading()) {
                                                ImageLoader.loadImage(previewImage.getContext(),
                                                        post.getContent(false), previewImage);
                                            } else {
                                                ImageLoader.loadImage(previewImage, post.getContent(false));
                                            }
                                        }

                                    } else if (post.isVideoPost()) {

                                        ImageView thumb = view.findViewById(R.id.video_view_thumbnail);

                                        if (thumb != null) {

                                            if (AppUtils.useContextImageLoading()) {
                                                ImageLoader.loadImage(thumb.getContext(),
                                                        post.getVideoThumbnail(), thumb);
                                            } else {
                                                ImageLoader.loadImage(thumb, post.getVideoThumbnail());
                                            }
                                        }

                                    }

                                    // Text posts also get their caption and a text colour resolved
                                    // through MemoryColorEnum with the listener's Resources. The
                                    // background colour is set only when the card root is a
                                    // CardView.
                                    if (post.isTextPost()) {

                                        textView.setText(post.getCaption());
                                        textView.setTextColor(MemoryColorEnum.getColor(
                                                listener.getResources(), post.getTextColor()));

                                        if (view instanceof CardView) {
                                            ((CardView) view)
                                                    .setCardBackgroundColor(post.getBackgroundColor(listener.getResources()));
                                        }

                                    }

                                    // Only the first card gets a 20 dp start margin. The cast
                                    // requires cardContainer to be a LinearLayout, since its
                                    // params are the ones generated here.
                                    if (i == 0) {

                                        LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) view.getLayoutParams());
                                        params.setMarginStart(AppUtils.dpToPx(20f,
                                                view.getResources()));
                                        view.setLayoutParams(params);

                                    }

                                    view.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            // post is declared inside the loop, so each card's
                                            // handler reports its own post id.
                                            DiaryListViewHolder.this.listener.onPostSelected(
                                                    DiaryListViewHolder.this.listId, post.getId());
                                        }

                                    });

                                    cardContainer.addView(view);

                                }

                            }
                        }

                        // The "more" card goes after all post cards. Its click sends a null post
                        // id, which sets it apart from a tap on a specific post.
                        if (list.hasMoreData()) {

                            View moreView = LayoutInflater.from(cardContainer.getContext()).inflate(
                                    R.layout.item_diary_more_post, cardContainer, false);

                            if (moreView != null) {

                                moreView.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        DiaryListViewHolder.this.listener.onPostSelected(
                                                DiaryListViewHolder.this.listId, null);
                                    }
                                });

                                // A 20 dp end margin on the last cell mirrors the first card's
                                // start margin.
                                LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) moreView.getLayoutParams());
                                params.setMarginEnd(AppUtils.dpToPx(20f,
                                        moreView.getResources()));
                                moreView.setLayoutParams(params);

                                cardContainer.addView(moreView);

                            }

                        }

                    }

                }

            }

            // Reached for every non-null list, even when the scroll view is missing or the list is
            // empty.
            listener.onListBound(position);

        }

    }

    /**
     * An inner class that lays out one section of interests or users in a three-column GridLayout,
     * with a trailing "more" cell or invisible padding cells.
     */
    class SearchSectionViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final TextView noResultView;
        private final GridLayout gridLayout;
        private final TextView viewMoreView;
        private final DiaryListener listener;
        /**
         * Refers to the same view as the inherited itemView field.
         */
        private final View itemView;

        /**
         * Null until setSearchType is called. While it is null, both view-more handlers ignore
         * taps.
         */
        private GlobalSearchTypeEnum selectedType = null;
        /**
         * Reset and refilled on every bind. The handlers read it at click time.
         */
        private String title = "";

        SearchSectionViewHolder(View itemView, DiaryListener listener) {

            super(itemView);

            this.itemView = itemView;
            titleView = itemView.findViewById(R.id.title);
            noResultView = itemView.findViewById(R.id.no_result);
            gridLayout = itemView.findViewById(R.id.grid_layout);
            // Fixed at three columns; the row and padding arithmetic in bind assumes this.
            gridLayout.setColumnCount(3);
            viewMoreView = itemView.findViewById(R.id.view_more);

            this.listener = listener;

        }

        /**
         * Only InterestCategory and UsersBundle payloads fill the grid. Any other payload,
         * including null, leaves an empty title, an empty visible grid, no "more" cell and no
         * padding, since 0 % 3 is 0.
         */
        void bind(Object payload) {

            List<Object> results = new ArrayList<>();
            boolean hasMoreData = false;
            title = "";

            if (payload instanceof InterestCategory) {

                InterestCategory category = (InterestCategory) payload;

                title = category.getNameToDisplay();
                results.addAll(category.getInterests());
                hasMoreData = category.hasMoreData();

            } else if (payload instanceof UsersBundle) {

                UsersBundle bundle = (UsersBundle) payload;

                title = bundle.getNameToDisplay();
                results.addAll(bundle.getUsers());
                hasMoreData = bundle.hasMoreData();
            }

            // Without a valid title the title is cleared, so a recycled holder shows no previous
            // section's title.
            if (AppUtils.isStringValid(title)) {
                titleView.setText(title);
            } else {
                titleView.setText(null);
            }

            gridLayout.setVisibility(View.VISIBLE);
            noResultView.setVisibility(View.GONE);
            gridLayout.removeAllViews();

            // Rows are results rounded up to a multiple of three, then divided by three. With 7
            // results, mod is 1, 7 / 3 is 2, so 3 rows are set.
            int mod = results.size() % 3;

            gridLayout.setRowCount(mod > 0 ? (results.size() / 3) + 1 : (results.size() / 3));

            for (int i = 0; i < results.size(); i++) {

                Object object = results.get(i);

                if (object instanceof Interest) {
                    addInterestItem(gridLayout.getContext(), (Interest) object);
                } else if (object instanceof HLUserGeneric) {
                    addUserItem(gridLayout.getContext(), (HLUserGeneric) object);
                }

            }

            // The text link is hidden on every bind, so the grid's "more" cell is the visible
            // route. Its handler is still set.
            viewMoreView.setVisibility(View.GONE);
            viewMoreView.setText(AppUtils.fromHtml(viewMoreView.getResources()
                    .getString(R.string.view_more)));
            viewMoreView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (listener != null && selectedType != null) {
                        listener.onViewMoreClicked(selectedType, title);
                    }
                }
            });

            // With more data, one "more" cell follows the results instead of padding. For example,
            // 7 results give 8 children.
            if (hasMoreData) {

                View moreView = LayoutInflater.from(gridLayout.getContext()).inflate(
                        R.layout.item_interest_global_search_more, gridLayout, false);

                if (moreView != null) {

                    moreView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            if (listener != null && selectedType != null) {
                                listener.onViewMoreClicked(selectedType, title);
                            }
                        }
                    });

                    gridLayout.addView(moreView);

                }

            } else {

                // pad the grid with invisible cells up to a multiple of three
                int remainder = (3 - mod) % 3;

                for (int i = 0; i < remainder; i++) {
                    addPlaceholder(gridLayout.getContext());
                }

            }

        }

        /**
         * Inflates an interest cell into the grid. A tap reports the interest id with true, so the
         * listener can tell it from a user.
         */
        private void addInterestItem(Context context, Interest interest) {

            View view = LayoutInflater.from(context).inflate(R.layout.item_interest_global_search,
                    gridLayout, false);

            if (view != null) {

                ImageView imageView = view.findViewById(R.id.interest_image);

                if (imageView != null) {
                    ImageLoader.loadImage(imageView, interest.getAvatarURL());
                }

                TextView textView = view.findViewById(R.id.interest_name);
                textView.setText(interest.getName());

                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onItemSelected(interest.getId(), true);
                        }
                    }

                });

                gridLayout.addView(view);

            }

        }

        /**
         * Inflates a user cell. It shows the avatar when its URL is valid and the placeholder
         * drawable otherwise, and a tap reports the user id with false.
         */
        private void addUserItem(Context context, HLUserGeneric user) {

            View view = LayoutInflater.from(context).inflate(R.layout.item_user_global_search,
                    gridLayout, false);

            if (view != null) {

                ImageView imageView = view.findViewById(R.id.profile_picture);

                if (AppUtils.isStringValid(user.getAvatarURL())) {
                    ImageLoader.loadAvatar(context, user.getAvatarURL(), imageView);
                } else {
                    imageView.setImageResource(R.drawable.ic_profile_placeholder);
                }

                TextView textView = view.findViewById(R.id.user_name);
                textView.setText(user.getCompleteName());

                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onItemSelected(user.getId(), false);
                        }
                    }
                });

                gridLayout.addView(view);

            }

        }

        /**
         * Reuses the interest cell layout so the filler has the same size. INVISIBLE keeps its
         * space in the grid, where GONE would not.
         */
        private void addPlaceholder(Context context) {

            View view = LayoutInflater.from(context).inflate(R.layout.item_interest_global_search,
                    gridLayout, false);

            if (view != null) {
                view.setVisibility(View.INVISIBLE);
                gridLayout.addView(view);
            }

        }

        void setSearchType(GlobalSearchTypeEnum type) {
            selectedType = type;
        }

    }

    /**
     * Callbacks from both holders. getResources supplies the Resources used for text and card
     * colours.
     */
    public interface DiaryListener {

        void onPostSelected(String listId, String postId);

        void onScrollViewReady(int position, HorizontalScrollView scrollView);

        void onListBound(int position);

        Resources getResources();

        void onItemSelected(String id, boolean isInterest);

        void onViewMoreClicked(GlobalSearchTypeEnum type, String title);

    }

}
