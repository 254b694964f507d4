/*
 * Shows one paginated list of global search results, either interests or users depending on the
 * search type passed in the arguments. loadDetail sends a socket request for the next page, and
 * requestPending keeps only one request outstanding. The reply arrives in onServerResponse under
 * request code 4003. Replies while not loading more are deserialized on the main thread, while
 * pages fetched by scrolling go through AsyncJsonParser and come back in onJsonParsed. The page
 * counter, loadingMore and requestPending are shared by these callbacks and reset in onPause, so
 * each resume reloads from page 1.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.global_search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import app.adapters.ContactAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ProfileActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ProfileNavigation;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.base.PageCallbacks;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.base.BackPressListener;
import rs.fensaria.highlanders_app.models.HLUserGeneric;
import rs.fensaria.highlanders_app.models.Interest;
import rs.fensaria.highlanders_app.models.enums.GlobalSearchTypeEnum;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.AsyncJsonParser;
import rs.fensaria.highlanders_app.utility.LoadMoreScrollListener;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;

import us.highlanders.app.R;

public class GlobalSearchResultsFragment extends BaseFragment
        implements View.OnClickListener,
        ServerMessageListener, ServerResponseListener, BackPressListener,
        ContactAdapter.InterestClickListener, AsyncJsonParser.ContactListTaskListener {

    public static final String TAG = GlobalSearchResultsFragment.class.getCanonicalName();

    /**
     * query, searchType and title are filled by readArguments; searchType picks both the type
     * string sent in the request and the model class each result is deserialized into.
     */
    private String query, title;
    private GlobalSearchTypeEnum searchType;

    private TextView titleView;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ContactAdapter adapter;
    private TextView noResultView;

    /**
     * Set by the scroll listener before a follow-up request; while true, responses go to the
     * background parser, and it is cleared only through resetLoadingMore.
     */
    private boolean loadingMore;
    /**
     * Length of the latest response, or 0 when the response was null; returned by getResultCount.
     */
    private int resultCount;

    /**
     * The adapter built in onActivityCreated is given this list, so results are added and cleared
     * in place.
     */
    private List<Object> results = new ArrayList<>();
    /**
     * Number of the last page requested; loadDetail pre-increments it, so 0 means the next request
     * asks for page 1, and after the first load plus one scroll load it is 2.
     */
    private int page = 0;
    private boolean requestPending = false;

    /**
     * Stores the arguments under the same keys readArguments looks up, so both must change
     * together.
     */
    public static GlobalSearchResultsFragment newInstance(String query, GlobalSearchTypeEnum type, String title) {

        Bundle args = new Bundle();

        args.putString("extra_param_1", query);
        args.putSerializable("extra_param_2", type);
        args.putString("extra_param_3", title);

        GlobalSearchResultsFragment fragment = new GlobalSearchResultsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Created here and attached to the RecyclerView later, in setupViews.
        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        adapter = new ContactAdapter(results, this, true);
        adapter.setHasStableIds(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments are read before onResume runs, so title, query and searchType are set before
        // setupViews and loadDetail use them.
        readArguments(getArguments());

        final View rootView = inflater.inflate(R.layout.fragment_global_search_lists, container, false);

        bindViews(rootView);

        return rootView;
    }

    protected void readArguments(Bundle args) {

        if (null != args) {

            if (args.containsKey("extra_param_1"))
                query = args.getString("extra_param_1");
            if (args.containsKey("extra_param_2"))
                searchType = (GlobalSearchTypeEnum) args.getSerializable("extra_param_2");
            if (args.containsKey("extra_param_3"))
                title = args.getString("extra_param_3");
        }
    }

    protected void bindViews(View parent) {

        Toolbar toolbar = parent.findViewById(R.id.toolbar);
        if (null != toolbar) {
            toolbar.findViewById(R.id.back_arrow).setOnClickListener(this);
            titleView = toolbar.findViewById(R.id.toolbar_title);
        }

        swipeRefresh = AppUtils.setupSwipeRefresh(parent, new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Resetting to 0 makes the next loadDetail request page 1, which clears the
                // existing results; while a request is pending the page count stays as it is and
                // its reply ends the refresh.
                if (requestPending)
                    return;
                page = 0;
                AppUtils.setRefreshing(swipeRefresh, true);
                loadDetail();
            }
        });

        recyclerView = parent.findViewById(R.id.base_list);
        recyclerView.addOnScrollListener(new LoadMoreScrollListener() {
            @Override
            public void onLoadMore() {

                // Marks the next response as a follow-up page, so onServerResponse routes it to the
                // background parser.
                loadingMore = true;
                loadDetail();
            }
        });

        noResultView = parent.findViewById(R.id.no_result);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.back_arrow:

                // The back arrow defers to the activity's back handling, only while the activity
                // context is valid.
                if (AppUtils.isContextValid(getActivity()))
                    getActivity().onBackPressed();

                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs before onResume, so the receiver's listener is this fragment by the time the first
        // request is sent.
        registerReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsTracker.trackScreen(getContext(), "ViewMoreDetail");

        // Each resume sends a request; because onPause resets page to 0, it asks for page 1 and
        // the list is rebuilt.
        loadDetail();
        setupViews();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The next load starts again from page 1 and rebuilds the list; a reply to a request still
        // pending is not received while paused.
        page = 0;
        requestPending = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void setupViews() {

        // Runs on every resume, re-attaching the layout manager and adapter to the RecyclerView.
        titleView.setText(title);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        noResultView.setText(R.string.error_generic_list);
    }

    /**
     * Broadcast receiver management
     */

    protected void registerReceiver() {

        // serverMessageReceiver is inherited; it is created once and pointed at this fragment on
        // every start.
        if (null == serverMessageReceiver)
            serverMessageReceiver = new ServerMessageReceiver();

        serverMessageReceiver.setListener(this);
    }

    /**
     * Methods implementation
     */

    @Override
    public void onRealmAvailable(Realm realm) { }

    @Override
    public void onServerResponse(int requestCode, JSONArray response) {
        super.onServerResponse(requestCode, response);

        AppUtils.setRefreshing(swipeRefresh, false);
        // A null response counts as 0 results.
        resultCount = null != response ? response.length() : 0;

        switch (requestCode) {
            // 4003 is the only request code handled; any other reply just stops the refresh
            // spinner and clears the pending flag.
            case 4003:

                // further pages are parsed off the main thread
                if (loadingMore)
                    new AsyncJsonParser(this, AsyncJsonParser.ContactListType.GLOBAL_SEARCH)
                            .execute(response);
                else

                    try {
                        // A reply received while not loading more is parsed here on the main
                        // thread, and the adapter is notified.
                        appendResults(response, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                break;
        }

        // Cleared after dispatch so the next loadDetail can send; for follow-up pages this happens
        // before the background parser returns.
        requestPending = false;
    }

    @Override
    public void onRequestFailed(int requestCode) {

        AppUtils.setRefreshing(swipeRefresh, false);
        // A failed request is handled as a server error with code 0, which shows the no-result
        // view.
        onServerError(requestCode, 0);
    }

    @Override
    public void onServerError(int requestCode, int errorCode) {
        super.onServerError(requestCode, errorCode);

        AppUtils.setRefreshing(swipeRefresh, false);
        // Any error hides the whole list, including pages already shown.
        recyclerView.setVisibility(View.GONE);
        noResultView.setVisibility(View.VISIBLE);

        requestPending = false;
    }

    @Override
    public int getResultCount() {
        return resultCount;
    }

    @Override
    public void onJsonParsed(JSONArray searchList) {

        try {
            // Results from follow-up pages are appended with async true, so appendResults does not
            // notify the adapter.
            appendResults(searchList, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void appendResults(JSONArray searchList, boolean async) throws JSONException {

        // Only an empty first page shows the empty state; an empty later page keeps the list
        // visible and adds nothing.
        if (page == 1 && (null == searchList || searchList.length() == 0)) {

            recyclerView.setVisibility(View.GONE);
            noResultView.setVisibility(View.VISIBLE);

            return;
        }
        else {
            recyclerView.setVisibility(View.VISIBLE);
            noResultView.setVisibility(View.GONE);
        }

        // Page 1 replaces the list contents instead of appending, which is how refresh and resume
        // rebuild it.
        if (page == 1) {

            if (null == results)
                results = new ArrayList<>();
            else results.clear();
        }

        for (int i = 0; i < searchList.length(); i++) {

            JSONObject object = searchList.getJSONObject(i);

            // An INTERESTS search yields Interest objects and every other type yields
            // HLUserGeneric, the two classes onInterestClick can open.
            Object result = searchType == GlobalSearchTypeEnum.INTERESTS
                    ? (new Interest()).deserializeToClass(object)
                    : (new HLUserGeneric()).deserializeToClass(object);

            results.add(result);
        }

        // With async true the adapter is not notified here.
        if (!async)
            adapter.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    @Override
    public PageCallbacks getPageCallbacks() {
        return pageCallbacks;
    }

    @Override
    public boolean isLoadingMore() {
        return loadingMore;
    }

    @Override
    public void resetLoadingMore() {
        loadingMore = false;
    }

    @Override
    public int getPageIndex() {
        // Zero-based index of the last requested page: after requesting page 1, page is 1 and this
        // returns 0.
        return page - 1;
    }

    /**
     * Passes isClaimed as false, so an Interest selected through this path opens as not claimed.
     */
    @Override
    public void onSelected(Object contact) {
        // the rows of people
        onInterestClick(contact, false);
    }

    @Override
    public void onInterestClick(Object contact, boolean isClaimed) {

        // Stays null for any item that is neither HLUserGeneric nor Interest, and then no profile
        // opens.
        String contactId = null;

        if (contact instanceof HLUserGeneric)
            contactId = ((HLUserGeneric)contact).getId();
        if (contact instanceof Interest)
            contactId = ((Interest)contact).getId();

        if (AppUtils.isStringValid(contactId)) {
            // An interest opens as claimed or unclaimed; any other item opens as a non-friend user.
            ProfileActivity.startWithRelation(getContext(), contact instanceof Interest
                            ? (isClaimed ? ProfileNavigation.RelationType.INTEREST_CLAIMED
                                    : ProfileNavigation.RelationType.INTEREST_NOT_CLAIMED)
                            : ProfileNavigation.RelationType.NOT_FRIEND,
                    contactId, 0);
        }
    }

    /**
     * Requests
     */

    private void loadDetail() {

        // Returns without sending while an earlier request is flagged pending; the flag is cleared
        // in onServerResponse, onServerError and onPause.
        if (requestPending)
            return;
        requestPending = true;

        Object[] arguments = null;

        try {
            // page is incremented before the request is built, so the request carries the new page
            // number, 1 on the first call after a reset.
            arguments = MessageBuilder.buildGlobalSearchRequest(currentUser.getId(), query,
                    MessageBuilder.MessageType.GET_DETAIL, searchType.toString(), ++page);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // The message is sent only when the host is a BaseActivity, and SocketManager is obtained
        // through the application cast to HLApp.
        if (getActivity() instanceof BaseActivity)
             SocketManager.getInstance((HLApp)getActivity().getApplication())
                    .sendMessage(this, getActivity(), arguments);
    }

    /**
     * Back press listener
     */

    @Override
    public void onBackPressed() { }
}
