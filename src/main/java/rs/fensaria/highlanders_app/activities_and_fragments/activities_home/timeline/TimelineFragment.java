package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapters.TimelinePostsAdapter;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.HomeActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.ItemChangeListener;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.global_search.GlobalSearchActivity;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.models.HLPosts;
import rs.fensaria.highlanders_app.models.Post;
import rs.fensaria.highlanders_app.utility.LoadMoreScrollListener;
import rs.fensaria.highlanders_app.utility.image.FeedManager;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;

import us.highlanders.app.R;

/**
 * Shows a feed of posts (the timeline, the public posts for a guest, a diary, a global search
 * result or a single post) through {@link TimelinePostsAdapter}, asking the server for it page by
 * page. The host activity implements {@link TimelineContract}.
 */
public class TimelineFragment extends BaseFragment implements ItemChangeListener, FeedManager.FeedListener {

    public static final String TAG = TimelineFragment.class.getCanonicalName();

    public enum FeedRequest {
        TIMELINE,
        GUEST,
        DIARY,
        SINGLE,
        GLOBAL_SEARCH
    }

    private FeedRequest feedRequest;
    /**
     * The values the host passes to newInstance; they go with the feed request as its filters.
     */
    private String userId, userName, userAvatar, postId, description, selectedPostId;

    private TimelineContract contract;
    private TimelinePresenter feedController;

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView postsList;
    private View noResultView;
    private final List<Post> posts = new ArrayList<>();

    /**
     * The request running is a refresh: its reply replaces the posts shown.
     */
    private boolean refreshing;

    public static TimelineFragment newInstance(FeedRequest feedRequest, String userId, String userName,
                                               String userAvatar, String postId, String description,
                                               String selectedPostId) {
        Bundle args = new Bundle();
        args.putSerializable("extra_param_1", feedRequest);
        args.putString("extra_param_2", userId);
        args.putString("extra_param_3", userName);
        args.putString("extra_param_4", userAvatar);
        args.putString("extra_param_5", postId);
        args.putString("extra_param_6", description);
        args.putString("extra_param_7", selectedPostId);

        TimelineFragment fragment = new TimelineFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public TimelinePresenter getFeedController() {
        return feedController;
    }

    TimelineContract getContract() {
        return contract;
    }

    /**
     * The overlay is the post options sheet of the host.
     */
    public boolean hasOverlayOpen() {
        return contract != null && contract.isPostSheetExpanded();
    }

    public void closeOverlay() {
        if (contract != null) {
            contract.collapsePostSheet();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof TimelineContract) {
            contract = (TimelineContract) context;
            // The host calls back into this fragment until onDetach clears the listener, so it
            // never calls a detached fragment.
            contract.setFeedListener(this);
        }
    }

    @Override
    public void onDetach() {
        if (contract != null) {
            contract.setFeedListener(null);
            contract = null;
        }
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            feedRequest = (FeedRequest) args.getSerializable("extra_param_1");
            userId = args.getString("extra_param_2");
            userName = args.getString("extra_param_3");
            userAvatar = args.getString("extra_param_4");
            postId = args.getString("extra_param_5");
            description = args.getString("extra_param_6");
            selectedPostId = args.getString("extra_param_7");
        }

        // Made in onCreate, not onCreateView, so the presenter and its sheet outlive the view
        // being rebuilt.
        feedController = new TimelinePresenter(this);

        serverMessageReceiver = new ServerMessageReceiver();
        serverMessageReceiver.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.home_fragment_timeline, container, false);

        noResultView = root.findViewById(R.id.no_result);

        swipeRefresh = root.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(() -> loadPosts(true));

        postsList = root.findViewById(R.id.generic_rv);
        postsList.setLayoutManager(new LinearLayoutManager(inflater.getContext(), RecyclerView.VERTICAL, false));
        postsList.setAdapter(new TimelinePostsAdapter(this, posts, contract));
        postsList.addOnScrollListener(new LoadMoreScrollListener(LoadMoreScrollListener.Type.MAIN_FEED) {
            @Override
            public void onLoadMore() {
                // The single post feed never asks for more pages.
                if (feedRequest != FeedRequest.SINGLE) {
                    loadPosts(false);
                }
            }
        });

        // The view is made again each time the host shows the page: the posts already loaded are
        // kept, and the list goes back to the row the host saw last (TimelineContract.setLastPostPosition).
        if (posts.isEmpty()) {
            loadPosts(true);
        } else {
            Integer lastPosition = contract != null ? contract.getLastPostPosition() : null;
            // The saved row is checked against the size because posts may have been removed since
            // it was saved.
            if (lastPosition != null && lastPosition < posts.size()) {
                postsList.scrollToPosition(lastPosition);
            }
        }
        // The call comes after loadPosts, which has already set the spinner, so the empty view
        // stays hidden while the first page loads.
        updateNoResult();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hosts with a post sheet of their own report its results (delete, hide, follow) here.
        if (getActivity() instanceof HomeActivity && ((HomeActivity) getActivity()).getPostBottomSheet() != null) {
            ((HomeActivity) getActivity()).getPostBottomSheet().setPostListener(this);
        } else if (getActivity() instanceof GlobalSearchActivity && ((GlobalSearchActivity) getActivity()).getPostBottomSheet() != null) {
            ((GlobalSearchActivity) getActivity()).getPostBottomSheet().setPostListener(this);
        }
        // This pairs with unregister in onPause. It does nothing until the presenter has made its
        // sheet.
        feedController.register();
    }

    @Override
    public void onPause() {
        feedController.unregister();
        super.onPause();
    }

    private BaseActivity baseActivity() {
        return getActivity() instanceof BaseActivity ? (BaseActivity) getActivity() : null;
    }

    /**
     * Null for a guest.
     */
    private String getCurrentUserId() {
        return currentUser != null && currentUser.isValid() ? currentUser.getId() : null;
    }

    private void send(Object[] message) {
        // Nothing is sent when the message could not be built or the host is not a BaseActivity.
        if (message != null && baseActivity() != null) {
            SocketManager.getInstance((HLApp) baseActivity().getApplication()).sendMessage(this, baseActivity(), message);
        }
    }

    /**
     * Asks the server for the first page (refresh) or the next page of the feed; the single post
     * feed asks for its post.
     */
    private void loadPosts(boolean refresh) {
        // Without a host there is no request and the spinner is not started. The page count comes
        // from the host.
        if (contract == null) return;

        refreshing = refresh;
        // The spinner is cleared only by a 1100 or 1109 reply or error.
        swipeRefresh.setRefreshing(true);

        Object[] message = null;
        try {
            if (feedRequest == FeedRequest.SINGLE) {
                message = MessageBuilder.buildSinglePostRequest(getCurrentUserId(), postId);
            } else {
                Bundle filters = new Bundle();
                filters.putString("feedUserID", userId);
                filters.putString("name", userName);
                filters.putString("avatarURL", userAvatar);
                filters.putString("postID", postId);
                filters.putString("description", description);
                filters.putString("selectedPostID", selectedPostId);

                // The host computes the skip from the posts stored in realm. A refresh asks for
                // the first page.
                message = MessageBuilder.buildFeedRequest(feedRequest, getCurrentUserId(), filters,
                        contract.computeFeedSkip(realm, feedRequest, refresh));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(message);
    }

    /**
     * Sends a heart to the post; the reply holds the post with its new counts.
     */
    public void sendHeart(Post post) {
        Object[] message = null;
        try {
            // The post must not be null.
            message = MessageBuilder.buildPostHeartMessage(currentUser, post.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(message);
    }

    /**
     * Keeps the posts of the reply: a post already shown is redrawn in its place, the others are
     * added at the end (after the shown ones are dropped, for a refresh).
     */
    private void showPosts(JSONArray data, FeedRequest request, boolean refresh) {
        // The store is filled first because the loop below reads each post back from it by id.
        HLPosts.getInstance().setPosts(data, realm, request, refresh);

        // This is read before the clear, so a refresh of a list already shown does not count as
        // opening and does not jump to the selected post.
        boolean opening = posts.isEmpty();
        if (refresh) {
            posts.clear();
        }

        for (int i = 0; i < data.length(); i++) {
            JSONObject json = data.optJSONObject(i);
            Post post = json != null ? HLPosts.getInstance().getPost(json.optString("_id")) : null;
            // Entries without an _id, or not found in the store, are skipped.
            if (post == null) continue;

            int index = indexOf(post.getId());
            if (index != -1) {
                posts.set(index, post);
            } else if (request != null) {
                posts.add(post);
            }
        }

        // The whole list is redrawn because rows may have been both replaced and appended.
        postsList.getAdapter().notifyDataSetChanged();
        // a feed opened from a post of a list or of the search's stories opens at that post
        int selected = indexOf(selectedPostId != null ? selectedPostId : postId);
        // The list jumps only on the first page shown; selectedPostId wins over postId.
        if (opening && selected != -1)
            ((LinearLayoutManager) postsList.getLayoutManager()).scrollToPositionWithOffset(selected, 0);
        updateNoResult();
    }

    private int indexOf(String id) {
        for (int i = 0; i < posts.size(); i++) {
            // The posts shown must have non-null ids. A null id is never found.
            if (posts.get(i).getId().equals(id)) return i;
        }
        return -1;
    }

    private void updateNoResult() {
        // The empty view shows only when no request is running, so it never flashes during a load.
        noResultView.setVisibility(posts.isEmpty() && !swipeRefresh.isRefreshing() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onServerResponse(int code, JSONArray data) {
        super.onServerResponse(code, data);

        switch (code) {
            case 1100: // a page of the feed
                // The spinner is stopped before showPosts so that its updateNoResult sees the load
                // as finished.
                swipeRefresh.setRefreshing(false);
                showPosts(data, feedRequest, refreshing);
                break;
            case 1109: // the post of the single post feed
                // Other feeds ignore this reply.
                if (feedRequest == FeedRequest.SINGLE) {
                    swipeRefresh.setRefreshing(false);
                    // The single post reply always replaces the list.
                    showPosts(data, feedRequest, true);
                }
                break;
            case 1110: // heart sent: the post with its new counts
                // The heart reply only updates the post already shown.
                showPosts(data, null, false);
                break;
        }
    }

    @Override
    public void onServerError(int code, int errorCode) {
        super.onServerError(code, errorCode);

        // On error the posts already shown are kept.
        if (code == 1100 || code == 1109) {
            swipeRefresh.setRefreshing(false);
            updateNoResult();
        }
    }

    /**
     * Delivered when the comment overlay the feed opened returns: the post's counts changed.
     */
    @Override
    public void onFeedUpdate(FeedManager.FeedUpdate update) {
        // The whole feed is loaded again rather than the one post.
        loadPosts(true);
    }

    /**
     * An interest of a post was followed or unfollowed: the feed changes with it.
     */
    @Override
    public void onResultReady(String identifier, boolean add) {
        loadPosts(true);
    }

    /**
     * The post was deleted, hidden or its author blocked: a feed is asked again, without the other
     * posts of a blocked author.
     */
    @Override
    public void onItemRemoved(String identifier) {
        int index = indexOf(identifier);
        if (index != -1) {
            posts.remove(index);
            // The row goes at once; the refresh below then also drops the other posts of a blocked
            // author.
            postsList.getAdapter().notifyItemRemoved(index);
            updateNoResult();
        }
        // The single post feed is not loaded again and may be left empty, which shows the empty
        // view.
        if (feedRequest != FeedRequest.SINGLE) {
            loadPosts(true);
        }
    }

    /**
     * The post was received again from the server.
     */
    @Override
    public void onItemAdded(String identifier) {
        int index = indexOf(identifier);
        Post post = HLPosts.getInstance().getPost(identifier);
        // A post not shown in this feed is ignored.
        if (index != -1 && post != null) {
            posts.set(index, post);
            postsList.getAdapter().notifyItemChanged(index);
        }
    }
}
