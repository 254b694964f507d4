/*
 * Shows the current user's lists of posts. onResume and each pull to refresh send the lists
 * request, code 1303, through ListPageFragment. onServerResponse refills the lists shown by
 * DiaryListAdapter and scrolls to the list named in the arguments if it is among them. A list's
 * "more" opens it through the host's ProfileActionHandler. Adding a picture starts
 * CreatePostActivityMod from the host activity.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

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
import rs.fensaria.highlanders_app.models.PostList;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;

import us.highlanders.app.R;

/**
 * The user's own lists of posts, each with its first posts. A post opens the diary at that post,
 * "more" the posts of the whole list.
 */
public class PageFragment extends ListPageFragment implements DiaryListAdapter.OnDiaryActionListener {

    public static final String TAG = PageFragment.class.getCanonicalName();

    /**
     * The list scrolled to once the lists arrive, or null.
     */
    private String listName;

    /**
     * The adapter's backing list, refilled in place on each reply.
     */
    private final List<PostList> lists = new ArrayList<>();
    private DiaryListAdapter adapter;

    private RecyclerView recyclerView;

    public static PageFragment newInstance(String listName) {
        Bundle args = new Bundle();
        // Stored even when null. A null name matches no list, so the page stays at its top.
        args.putString("extra_param_1", listName);

        PageFragment fragment = new PageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public PageFragment() {
        // 1303 lets ListPageFragment stop the refresh and show its alert when the lists request
        // gets a server error.
        super(1303);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null)
            listName = getArguments().getString("extra_param_1");

        adapter = new DiaryListAdapter(lists, this, true);
        View rootView = inflateListPage(inflater, container, getText(R.string.profile_diary), currentUser.getAvatarURL(),
                R.string.no_posts_in_list, adapter, new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false),
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        requestLists();
                    }
                });
        // Kept so the page can scroll to the named list once the reply arrives.
        recyclerView = rootView.findViewById(R.id.generic_rv);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, so the lists are current each time the page comes back into
        // view, for instance after creating a post.
        requestLists();
    }

    private void requestLists() {
        // The spinner runs until the reply, a server error or a failed request stops it.
        AppUtils.setRefreshing(swipeRefresh, true);

        Object[] message = null;
        try {
            message = MessageBuilder.getDiaryLists(currentUser.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRequest(message);
    }

    @Override
    public void onServerResponse(int actionCode, JSONArray response) {
        super.onServerResponse(actionCode, response);

        if (actionCode != 1303)
            return;

        AppUtils.setRefreshing(swipeRefresh, false);

        lists.clear();
        int scrollTo = -1;
        // A null reply, or entries that are not objects, leave no lists and show the no-result
        // view.
        for (int i = 0; response != null && i < response.length(); i++) {
            JSONObject json = response.optJSONObject(i);
            if (json == null)
                continue;

            PostList list = new PostList().deserializeToClass(json);
            // scrollTo takes lists.size() before the add, which is the index the list gets. For
            // example, with lists A, B, C and listName B, scrollTo is 1. If the name repeats, the
            // last match wins.
            if (list.getName() != null && list.getName().equals(listName))
                scrollTo = lists.size();
            lists.add(list);
        }
        adapter.notifyDataSetChanged();

        noResultView.setVisibility(lists.isEmpty() ? View.VISIBLE : View.GONE);
        // With no match the scroll position is left as it was.
        if (scrollTo != -1)
            recyclerView.scrollToPosition(scrollTo);
    }

    /**
     * An empty list of profile or wall pictures: the picture is added as a new post (ProfileActivity
     * goes to the timeline on result 7).
     */
    @Override
    public void onAddPictureClick(String name, View view) {
        // Started from the activity rather than the fragment, so result 7 reaches the activity's
        // onActivityResult and not this fragment's.
        getActivity().startActivityForResult(new Intent(getActivity(), CreatePostActivityMod.class), 7);
    }

    @Override
    public void onListScrolled(int i, HorizontalScrollView view) {}

    @Override
    public void onListIndexBound(int i) {}

    @Override
    public void onMoreClick(String name, String id) {
        // A list without an id opens the user's tag list of that name. Otherwise the list's diary
        // opens as the current user, with the id passed as the post to open at.
        if (id == null)
            actionHandler.openTagList(name);
        else
            actionHandler.openDiary(name, id, currentUser.getId(), currentUser.getCompleteName(), currentUser.getAvatarURL());
    }
}
