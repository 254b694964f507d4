package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapters.DiaryListAdapter;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_create_post.CreatePostActivityMod;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.models.PostList;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;

import us.highlanders.app.R;

/**
 * The user's own lists of posts, each with its first posts. A post opens the diary at that post,
 * "more" the posts of the whole list.
 */
public class PageFragment extends BaseFragment implements View.OnClickListener,
        DiaryListAdapter.OnDiaryActionListener {

    public static final String TAG = PageFragment.class.getCanonicalName();

    /**
     * The list scrolled to once the lists arrive, or null.
     */
    private String listName;

    private final List<PostList> lists = new ArrayList<>();
    private DiaryListAdapter adapter;
    private ProfileActionHandler actionHandler;

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private TextView noResultView;

    public static PageFragment newInstance(String listName) {
        Bundle args = new Bundle();
        args.putString("extra_param_1", listName);

        PageFragment fragment = new PageFragment();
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
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(R.string.profile_diary);
        ImageLoader.loadAvatar(getContext(), currentUser.getAvatarURL(), (ImageView) toolbar.findViewById(R.id.profile_picture));

        rootView.findViewById(R.id.search_box).setVisibility(View.GONE);
        noResultView = rootView.findViewById(R.id.no_result);
        noResultView.setText(R.string.no_posts_in_list);

        adapter = new DiaryListAdapter(lists, this, true);
        recyclerView = rootView.findViewById(R.id.generic_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        swipeRefresh = AppUtils.setupSwipeRefresh(rootView, new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestLists();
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

        requestLists();
    }

    private void requestLists() {
        AppUtils.setRefreshing(swipeRefresh, true);

        Object[] message = null;
        try {
            message = MessageBuilder.getDiaryLists(currentUser.getId());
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

        if (actionCode != 1303)
            return;

        AppUtils.setRefreshing(swipeRefresh, false);

        lists.clear();
        int scrollTo = -1;
        for (int i = 0; response != null && i < response.length(); i++) {
            JSONObject json = response.optJSONObject(i);
            if (json == null)
                continue;

            PostList list = new PostList().deserializeToClass(json);
            if (list.getName() != null && list.getName().equals(listName))
                scrollTo = lists.size();
            lists.add(list);
        }
        adapter.notifyDataSetChanged();

        noResultView.setVisibility(lists.isEmpty() ? View.VISIBLE : View.GONE);
        if (scrollTo != -1)
            recyclerView.scrollToPosition(scrollTo);
    }

    @Override
    public void onServerError(int actionCode, int errorCode) {
        super.onServerError(actionCode, errorCode);

        if (actionCode == 1303) {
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

    /**
     * An empty list of profile or wall pictures: the picture is added as a new post (ProfileActivity
     * goes to the timeline on result 7).
     */
    @Override
    public void onAddPictureClick(String name, View view) {
        getActivity().startActivityForResult(new Intent(getActivity(), CreatePostActivityMod.class), 7);
    }

    @Override
    public void onListScrolled(int i, HorizontalScrollView view) {}

    @Override
    public void onListIndexBound(int i) {}

    @Override
    public void onMoreClick(String name, String id) {
        if (id == null)
            actionHandler.openTagList(name);
        else
            actionHandler.openDiary(name, id, currentUser.getId(), currentUser.getCompleteName(), currentUser.getAvatarURL());
    }
}
