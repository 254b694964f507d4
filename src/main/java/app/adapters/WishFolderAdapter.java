/*
 * Lists wish folders, each as a titled row with its own horizontal list of posts shown by a nested
 * DiaryPostsAdapter. Each holder owns its posts list, page counter and post adapter. bind loads
 * the folder's first posts into them and reports the row's position and nested list to a
 * RecyclerActionListener. Scrolling a nested list to its end asks the WishFolderPostsListener for
 * the next page, passing the folder name, page number, post adapter and the holder's posts list.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.wishes.RecyclerActionListener;
import rs.fensaria.highlanders_app.models.Post;
import rs.fensaria.highlanders_app.models.PostList;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.LoadMoreScrollListener;

import us.highlanders.app.R;

public class WishFolderAdapter extends RecyclerView.Adapter<WishFolderAdapter.WishFolderViewHolder> {

    private List<PostList> folders;
    /**
     * May be null at construction. The first holder whose context implements the listener then
     * fills it in, for the adapter and all holders created later.
     */
    private DiaryPostsAdapter.Listener postsListener;
    private WishFolderPostsListener loadMoreListener;
    private RecyclerActionListener wishFolderListener;

    public WishFolderAdapter(List<PostList> folders, DiaryPostsAdapter.Listener listener, WishFolderPostsListener wishFolderPostListener, RecyclerActionListener wishFolderListener) {
        this.folders = folders;
        this.postsListener = listener;
        this.loadMoreListener = wishFolderPostListener;
        this.wishFolderListener = wishFolderListener;
    }

    @Override
    public long getItemId(int position) {
        // The id is the folder's hashCode; a null entry here throws.
        return folders.get(position).hashCode();
    }

    @Override
    public void onBindViewHolder(@NonNull WishFolderViewHolder wishFolderViewHolder, final int position) {
        wishFolderViewHolder.bind(folders.get(position), position);
    }

    @NonNull
    @Override
    public WishFolderViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new WishFolderViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_my_diary_main_wish_folders, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    class WishFolderViewHolder extends RecyclerView.ViewHolder {

        private final TextView listNameText;
        private final RecyclerView recyclerView;
        private final LinearLayoutManager layoutManager;
        private final DiaryPostsAdapter postAdapter;
        private final TextView noResultText;
        private PostList postList;
        private List<Post> posts = new ArrayList<>();
        /**
         * Starts at 1 because bind shows the folder's first posts itself, so load-more requests
         * begin at page 2.
         */
        private int page = 1;

        WishFolderViewHolder(View convertView) {
            super(convertView);

            listNameText = convertView.findViewById(R.id.list_name);

            // When no posts listener was passed to the constructor, the hosting context is used if
            // it implements one.
            if (postsListener == null && AppUtils.isContextValid(convertView.getContext()) && convertView.getContext() instanceof DiaryPostsAdapter.Listener) {
                postsListener = (DiaryPostsAdapter.Listener) convertView.getContext();
            }

            recyclerView = convertView.findViewById(R.id.rec_view);
            // The scroll listener reads postList and postAdapter only when it fires, so it relies
            // on bind having run first. postAdapter itself is assigned a few lines later in this
            // constructor.
            recyclerView.addOnScrollListener(new LoadMoreScrollListener(LoadMoreScrollListener.Type.GENERAL, LoadMoreScrollListener.Orientation.HORIZONTAL) {

                @Override
                public void onLoadMore() {
                    // page is incremented before the call, so the first request asks for page 2.
                    // The counter advances on every trigger, whatever the listener then loads.
                    loadMoreListener.onPostsRequested(postList.getName(), ++page, postAdapter, posts);
                }
            });
            layoutManager = new LinearLayoutManager(recyclerView.getContext(), RecyclerView.HORIZONTAL, false);
            // Created after the listener fallback above, so the nested adapter gets the context's
            // listener when none was passed in. It wraps the holder's posts list, which bind and
            // the load-more listener fill.
            postAdapter = new DiaryPostsAdapter(posts, postsListener);

            recyclerView.setLayoutManager(layoutManager);
            noResultText = convertView.findViewById(R.id.no_result);
        }

        void bind(final PostList currentPostList, int position) {
            if (currentPostList == null) {
                return;
            }

            postList = currentPostList;
            // The folder name is given to the nested adapter as its selected id.
            postAdapter.setSelectedId(currentPostList.getName());

            listNameText.setText(currentPostList.getNameToDisplay());

            if (recyclerView != null) {
                recyclerView.setTag(null);
                // The nested list carries the folder's position in its own tag before it is handed
                // to the listener.
                recyclerView.setTag(position);

                wishFolderListener.onPositionAction(position, recyclerView);

                List<Post> items = currentPostList.getPosts();

                if (!items.isEmpty()) {
                    recyclerView.setVisibility(View.VISIBLE);
                    noResultText.setVisibility(View.GONE);

                    // The layout manager and adapter are set again on each bind that has posts. An
                    // empty folder hides the list without attaching them.
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(postAdapter);

                    // Posts are replaced, and paging starts again, so a recycled holder keeps no
                    // posts of folders it showed earlier.
                    posts.clear();
                    page = 1;
                    posts.addAll(items);
                    postAdapter.notifyDataSetChanged();
                } else {
                    recyclerView.setVisibility(View.GONE);
                    noResultText.setText(R.string.no_posts_in_list);
                    noResultText.setVisibility(View.VISIBLE);
                }
            }

            // Called after the nested list is set up, and also when that list view is missing.
            wishFolderListener.onPositionSelected(position);
        }
    }

    public interface WishFolderPostsListener {
        void onPostsRequested(String name, int page, RecyclerView.Adapter adapter, List<Post> posts);
    }
}
