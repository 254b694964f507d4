/*
 * Runs a global search as the user types. Each text change from SearchHelper stores the query and
 * sends one request with action code 4003 through ListPageFragment.sendRequest. The reply is
 * rebuilt into the results list that DiaryAdapter shows. A query that fails AppUtils.isStringValid
 * sends nothing and clears the page instead. Taps in the adapter come back through DiaryListener
 * and open GlobalSearchActivity, or the host's TimelineContract, with the current query.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.global_search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.adapters.DiaryAdapter;
import app.adapters.SearchResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineContract;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ListPageFragment;
import rs.fensaria.highlanders_app.models.InterestCategory;
import rs.fensaria.highlanders_app.models.PostList;
import rs.fensaria.highlanders_app.models.UsersBundle;
import rs.fensaria.highlanders_app.models.enums.GlobalSearchTypeEnum;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.SearchHelper;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;

import us.highlanders.app.R;

/**
 * The search page (Home's first page): the text typed is searched among the interests, the people
 * and the posts the server holds, shown in one section per type. A section's "more" opens all its
 * results, a post the matching posts as a timeline, an interest or a person its profile.
 */
public class GlobalSearchFragment extends ListPageFragment implements SearchHelper.SearchTextListener,
        DiaryAdapter.DiaryListener {

    public static final String TAG = GlobalSearchFragment.class.getCanonicalName();

    /**
     * The last text typed. Refreshes and the result pages opened from here reuse it.
     */
    private String query;

    /**
     * The adapter's backing list. It is cleared and refilled in place, never replaced, so the
     * adapter keeps seeing the same instance.
     */
    private final List<SearchResult> results = new ArrayList<>();
    private DiaryAdapter adapter;

    private EditText searchField;

    public static GlobalSearchFragment newInstance() {
        GlobalSearchFragment fragment = new GlobalSearchFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public GlobalSearchFragment() {
        // 4003 is the code of the search replies, so ListPageFragment stops the refresh and shows
        // its alert when this request gets a server error.
        super(4003);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_search_plus_rv, container, false);

        View searchBox = root.findViewById(R.id.search_box);
        searchField = searchBox.findViewById(R.id.search_field);
        // SearchHelper reports each change of the field to onSearchTextChanged, which starts the
        // search.
        new SearchHelper(this).configureViews(searchBox, searchField);

        noResultView = root.findViewById(R.id.no_result);
        // A pull to refresh repeats the search with the stored query instead of reading the field
        // again.
        swipeRefresh = AppUtils.setupSwipeRefresh(root, new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                search();
            }
        });

        adapter = new DiaryAdapter(results, this);
        RecyclerView resultsList = root.findViewById(R.id.generic_rv);
        resultsList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        resultsList.setAdapter(adapter);
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();

        AppUtils.hideKeyboard(searchField);
    }

    @Override
    public void onSearchTextChanged(String text) {
        query = text;
        search();
    }

    /**
     * Sends the search for the stored query, and the reply arrives in onServerResponse. An invalid
     * query stops the spinner and empties the list but hides the no-result view, so the page is
     * blank rather than showing no results.
     */
    private void search() {
        if (!AppUtils.isStringValid(query)) {
            AppUtils.setRefreshing(swipeRefresh, false);
            results.clear();
            adapter.notifyDataSetChanged();
            noResultView.setVisibility(View.GONE);
            return;
        }

        Object[] message = null;
        try {
            message = MessageBuilder.buildGlobalSearchRequest(currentUser.getId(), query,
                    MessageBuilder.MessageType.GET, null, 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest(message);
    }

    @Override
    public void onServerResponse(int actionCode, JSONArray response) {
        // The superclass sees the reply first. Only replies with code 4003 are read here.
        super.onServerResponse(actionCode, response);

        if (actionCode != 4003)
            return;

        AppUtils.setRefreshing(swipeRefresh, false);

        // one section per type: { "title", "type", "uiType", "payload": its PostList,
        // InterestCategory or UsersBundle }
        results.clear();
        // A null response gives an empty list and shows the no-result view. Entries that are not
        // objects, or that have no payload object, are skipped.
        for (int i = 0; response != null && i < response.length(); i++) {
            JSONObject section = response.optJSONObject(i);
            JSONObject payload = section != null ? section.optJSONObject("payload") : null;
            if (payload == null)
                continue;

            SearchResult result = new SearchResult(section.optString("title"), section.optString("type"),
                    section.optString("uiType"));
            // A section whose type matches none of the three branches is still added, with no
            // payload set.
            if (result.isInterests())
                result.setPayload(new InterestCategory().deserializeToClass(payload));
            else if (result.isUsers())
                result.setPayload(new UsersBundle().deserializeToClass(payload));
            else if (result.isStories())
                result.setPayload(new PostList().deserializeToClass(payload));
            results.add(result);
        }
        // The sections are shown in SearchResult's own ordering, not in the order the server sent
        // them.
        Collections.sort(results);

        adapter.notifyDataSetChanged();
        // For example, if two of three sections lack a payload, one result remains and the
        // no-result view is hidden.
        noResultView.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /*
     * DiaryListener
     */

    @Override
    public void onPostSelected(String listId, String postId) {
        // the posts matching the search text as a timeline, at the post tapped
        GlobalSearchActivity.startWithParams(getContext(), query, null, null, null, null, postId);
    }

    @Override
    public void onScrollViewReady(int position, HorizontalScrollView scrollView) {}

    @Override
    public void onListBound(int position) {}

    @Override
    public void onItemSelected(String id, boolean isInterest) {
        // Only a host that implements TimelineContract opens the profile. Under any other host the
        // tap does nothing.
        if (getActivity() instanceof TimelineContract)
            ((TimelineContract) getActivity()).openProfile(id, isInterest);
    }

    @Override
    public void onViewMoreClicked(GlobalSearchTypeEnum type, String title) {
        // Opens every result of one section type for the same query.
        GlobalSearchActivity.start(getContext(), query, type, title);
    }
}
