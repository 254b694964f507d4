package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.models.Post;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.LoadMoreScrollListener;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;

import us.highlanders.app.R;

/**
 * The posts of one of the user's lists, or all of them, in a grid, page by page. A post opens
 * the diary at that post.
 */
public class TagListFragment extends BaseFragment implements View.OnClickListener,
        DiaryPostAdapter.PostListener {

    public static final String TAG = TagListFragment.class.getCanonicalName();

    /**
     * The list shown; null for all the posts.
     */
    private String listName;

    private final List<Post> posts = new ArrayList<>();
    private DiaryPostAdapter adapter;
    private ProfileActionHandler actionHandler;
    /**
     * The request running is a refresh: its reply replaces the posts shown.
     */
    private boolean refreshing;

    private SwipeRefreshLayout swipeRefresh;
    private TextView noResultView;

    public static TagListFragment newInstance(String listName) {
        Bundle args = new Bundle();
        args.putString("extra_param_1", listName);

        TagListFragment fragment = new TagListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ProfileActionHandler)
            actionHandler = (ProfileActionHandler) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_generic_list, container, false);

        if (getArguments() != null)
            listName = getArguments().getString("extra_param_1");

        View toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.findViewById(R.id.back_arrow).setOnClickListener(this);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(listName != null ? listName : getString(R.string.profile_diary));
        ImageLoader.loadAvatar(getContext(), currentUser.getAvatarURL(), (ImageView) toolbar.findViewById(R.id.profile_picture));

        rootView.findViewById(R.id.search_box).setVisibility(View.GONE);
        noResultView = rootView.findViewById(R.id.no_result);
        noResultView.setText(R.string.no_posts_in_list);

        adapter = new DiaryPostAdapter(posts, this);
        RecyclerView recyclerView = rootView.findViewById(R.id.generic_rv);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new LoadMoreScrollListener() {
            @Override
            public void onLoadMore() {
                requestPosts(false);
            }
        });

        swipeRefresh = AppUtils.setupSwipeRefresh(rootView, new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestPosts(true);
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (serverMessageReceiver == null)
            serverMessageReceiver = new ServerMessageReceiver();
        serverMessageReceiver.setListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        requestPosts(true);
    }

    /**
     * Asks for the posts from the first (refresh) or after those shown.
     */
    private void requestPosts(boolean refresh) {
        refreshing = refresh;
        AppUtils.setRefreshing(swipeRefresh, true);

        Object[] message = null;
        try {
            Bundle filters = new Bundle();
            filters.putString("feedUserID", currentUser.getId());
            filters.putString("description", listName);

            message = MessageBuilder.buildFeedRequest(TimelineFragment.FeedRequest.DIARY, currentUser.getId(), filters,
                    refresh ? 0 : posts.size());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (getActivity() instanceof BaseActivity) {
            SocketManager.getInstance((HLApp) getActivity().getApplication())
                    .sendMessage(this, (BaseActivity) getActivity(), message);
        }
    }

    @Override
    public void onServerResponse(int actionCode, JSONArray response) {
        super.onServerResponse(actionCode, response);

        if (actionCode != 1100)
            return;

        AppUtils.setRefreshing(swipeRefresh, false);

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
    public void onServerError(int actionCode, int errorCode) {
        super.onServerError(actionCode, errorCode);

        if (actionCode == 1100) {
            AppUtils.setRefreshing(swipeRefresh, false);
            pageCallbacks.showAlert(R.string.error_generic_list);
        }
    }

    @Override
    public void onRequestFailed(int actionCode) {
        AppUtils.setRefreshing(swipeRefresh, false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_arrow && getActivity() != null)
            getActivity().onBackPressed();
    }

    @Override
    public boolean isPostSelected(String postId) {
        return false;
    }

    @Override
    public void onPostLongClick(View view, Post post) {}

    @Override
    public void onPostClick(String postId, int position) {
        actionHandler.openDiary(listName, postId, currentUser.getId(), currentUser.getCompleteName(), currentUser.getAvatarURL());
    }
}
