/*
 * Pages through the current user's diary feed, filtered by one list name or unfiltered, in a
 * three-column grid. onResume and pull-to-refresh ask from offset 0, the scroll listener from the
 * number of posts already shown. The refreshing flag records which kind of request is running, so
 * onServerResponse knows whether to clear the posts before adding the reply. Tapping a post opens
 * the diary at that post through actionHandler.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapters.DiaryPostAdapter;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineFragment;
import rs.fensaria.highlanders_app.models.Post;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.LoadMoreScrollListener;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;

import us.highlanders.app.R;

/**
 * The posts of one of the user's lists, or all of them, in a grid, page by page. A post opens
 * the diary at that post.
 */
public class TagListFragment extends ListPageFragment implements DiaryPostAdapter.PostListener {

    public static final String TAG = TagListFragment.class.getCanonicalName();

    /**
     * The list shown; null for all the posts.
     */
    private String listName;

    /**
     * Filled only in onServerResponse; its size is the offset of the next page.
     */
    private final List<Post> posts = new ArrayList<>();
    private DiaryPostAdapter adapter;
    /**
     * The request running is a refresh: its reply replaces the posts shown.
     */
    private boolean refreshing;

    public static TagListFragment newInstance(String listName) {
        Bundle args = new Bundle();
        args.putString("extra_param_1", listName);

        TagListFragment fragment = new TagListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public TagListFragment() {
        // Action code handed to the base page; replies with another code are ignored in
        // onServerResponse.
        super(1100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null)
            listName = getArguments().getString("extra_param_1");

        adapter = new DiaryPostAdapter(posts, this);
        // With no list name the title falls back to profile_diary; the avatar is always the
        // current user's.
        View rootView = inflateListPage(inflater, container, listName != null ? listName : getString(R.string.profile_diary),
                currentUser.getAvatarURL(), R.string.no_posts_in_list, adapter, new GridLayoutManager(getContext(), 3),
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        requestPosts(true);
                    }
                });
        // Looked up by id in the layout inflateListPage returns, so the load-more listener can be
        // attached.
        RecyclerView recyclerView = rootView.findViewById(R.id.generic_rv);
        recyclerView.addOnScrollListener(new LoadMoreScrollListener() {
            @Override
            public void onLoadMore() {
                requestPosts(false);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume starts again from the first page, dropping posts loaded past it.
        requestPosts(true);
    }

    /**
     * Asks for the posts from the first (refresh) or after those shown.
     */
    private void requestPosts(boolean refresh) {
        // Stored before sending because onServerResponse gets no request context and must know
        // whether the reply is a first page.
        refreshing = refresh;
        AppUtils.setRefreshing(swipeRefresh, true);

        Object[] message = null;
        try {
            Bundle filters = new Bundle();
            // The feed is always the current user's; listName goes in as the "description" filter
            // and is null for all posts.
            filters.putString("feedUserID", currentUser.getId());
            filters.putString("description", listName);

            // Offset example: with 24 posts shown, a load-more asks from 24, while a refresh asks
            // from 0.
            message = MessageBuilder.buildFeedRequest(TimelineFragment.FeedRequest.DIARY, currentUser.getId(), filters,
                    refresh ? 0 : posts.size());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRequest(message);
    }

    @Override
    public void onServerResponse(int actionCode, JSONArray response) {
        super.onServerResponse(actionCode, response);

        if (actionCode != 1100)
            return;

        AppUtils.setRefreshing(swipeRefresh, false);

        // A refresh drops the old posts before adding the reply's; a load-more appends. A null
        // response or non-object entries add nothing.
        if (refreshing)
            posts.clear();
        for (int i = 0; response != null && i < response.length(); i++) {
            JSONObject json = response.optJSONObject(i);
            if (json != null)
                posts.add(new Post().deserializeToClass(json));
        }
        adapter.notifyDataSetChanged();

        noResultView.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean isPostSelected(String postId) {
        // No post is ever marked selected, and long presses do nothing on this page.
        return false;
    }

    @Override
    public void onPostLongClick(View view, Post post) {}

    @Override
    public void onPostClick(String postId, int position) {
        // The post is found by its id; the list name and the current user's id, name and avatar
        // decide which diary opens.
        actionHandler.openDiary(listName, postId, currentUser.getId(), currentUser.getCompleteName(), currentUser.getAvatarURL());
    }
}
