/*
 * Shows the interests of one category as a paged list fetched over the app's socket connection.
 * onResume asks for the first page if none has been requested yet. Pull-to-refresh starts again
 * from page one, and the scroll listener asks for the next page. Replies with code 1508 reach
 * onServerResponse and become Interest objects in parseInterests, either at once or, while loading
 * more, after AsyncJsonParser hands them to onJsonParsed. The items list is shared with the
 * ContactAdapter, so it is changed in place, and the layout manager's scroll state is saved in
 * onPause and reapplied in updateViews.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import app.adapters.ContactAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.fensaria.highlanders_app.base.BackPressListener;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.base.PageCallbacks;
import rs.fensaria.highlanders_app.models.HLUserGeneric;
import rs.fensaria.highlanders_app.models.Interest;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AsyncJsonParser;
import rs.fensaria.highlanders_app.utility.LoadMoreScrollListener;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;

import us.highlanders.app.R;

public class InterestCategoryFragment extends BaseFragment implements View.OnClickListener,
        ServerMessageListener, ServerResponseListener, BackPressListener,
        ContactAdapter.InterestClickListener, AsyncJsonParser.ContactListTaskListener {

    public static final String TAG = InterestCategoryFragment.class.getCanonicalName();
    private TextView titleView;
    private SwipeRefreshLayout swipeRefresh;

    private RecyclerView recyclerView;
    private ContactAdapter adapter;
    private LinearLayoutManager layoutManager;
    private TextView noResultView;

    /**
     * Read from the arguments; when it is not a valid string, requestInterests builds no request
     * and leaves page unchanged.
     */
    private String categoryId;
    private String categoryName;

    /**
     * Scroll state captured in onPause and handed back to the layout manager by updateViews; it is
     * null until the first pause.
     */
    private Parcelable listState;

    /**
     * The ContactAdapter is built over this exact list, so parseInterests clears and appends to it
     * instead of replacing it.
     */
    private List<Object> items = new ArrayList<>();

    /* pagination var */
    private boolean loadingMore;
    /**
     * Zero means nothing has been requested yet; requestInterests increments it before building a
     * request, so the first request asks for page 1.
     */
    private int page = 0;
    /**
     * Holds the number of entries in the latest reply, not a running total of loaded items.
     */
    private int totalCount;

    /**
     * Only GET builds a message in requestInterests; any other value leaves the message null.
     */
    private enum RequestType {
        GET,
        SEARCH
    }

    /**
     * creates a new instance of the fragment
     * @param interestCategoryId the id of the interesrt category
     * @param interestCategoryName the name of the interest category
     * @return an instance of {@link InterestCategoryFragment}
     */
    public static InterestCategoryFragment newInstance(String interestCategoryId, String interestCategoryName) {

        InterestCategoryFragment fragment = new InterestCategoryFragment();
        Bundle bundle = new Bundle();
        // These keys must match the ones read in restoreArguments.
        bundle.putString("extra_param_1", interestCategoryId);
        bundle.putString("extra_param_2", interestCategoryName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /*
         * restore args
         */
        restoreArguments(getArguments());

        /*
         * Instantiate and init views
         */
        View rootView = inflater.inflate(R.layout.fragment_global_search_lists, container, false);
        // The arguments are read first, but the title is applied later in updateViews, once
        // categoryName is set.
        initViews(rootView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here rather than in initViews; updateViews attaches both in onResume, which runs
        // after this.
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        adapter = new ContactAdapter(items, this, true);
        // Stable ids let the RecyclerView keep rows matched to items across notifyDataSetChanged
        // calls.
        adapter.setHasStableIds(true);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved so updateViews can put the list back at the same scroll position after the
        // fragment resumes.
        listState = layoutManager.onSaveInstanceState();
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsTracker.trackScreen(getContext(), "InterestCategoryBrowser");
        // Fetches only on the first resume; later resumes keep the pages already loaded and only
        // rebind the views.
        if(page == 0) {
            requestInterests(RequestType.GET);
        }

        updateViews();
    }

    @Override
    public void onStart() {
        super.onStart();

        registerMessageReceiver();
    }

    /**
     * Reuses an existing receiver if there is one and points it at this fragment so server
     * messages come back here.
     */
    protected void registerMessageReceiver() {
        if(serverMessageReceiver == null) {
            serverMessageReceiver = new ServerMessageReceiver();
        }
        serverMessageReceiver.setListener(this);
    }

    protected void updateViews() {

        titleView.setText(categoryName);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Applies the scroll state saved in onPause after the adapter is attached.
        layoutManager.onRestoreInstanceState(listState);
    }

    protected void restoreArguments(Bundle args) {

        if(args != null) {
            if(args.containsKey("extra_param_1")) {
                categoryId = args.getString("extra_param_1");
            }

            if(args.containsKey("extra_param_2")) {
                categoryName = args.getString("extra_param_2");
            }
        }
    }

    protected void initViews(View rootView) {

        rootView.setPadding(0, 0, 0, 0);

        /*
         * setup the toolbar
         */
        Toolbar toolbar = (Toolbar)rootView.findViewById(R.id.toolbar);
        // Without a toolbar, titleView stays null and the back arrow gets no listener.
        if(toolbar != null) {
            toolbar.findViewById(R.id.back_arrow).setOnClickListener(this);
            titleView = (TextView)toolbar.findViewById(R.id.toolbar_title);
        }

        swipeRefresh = AppUtils.setupSwipeRefresh(rootView, new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting to 0 makes requestInterests ask for page 1, which makes parseInterests
                // clear the list before filling it.
                page = 0;
                AppUtils.setRefreshing(swipeRefresh, true);
                requestInterests(RequestType.GET);
            }
        });

        /*
         * setting up the recyclerview
         */
        recyclerView = (RecyclerView)rootView.findViewById(R.id.base_list);
        recyclerView.addOnScrollListener(new LoadMoreScrollListener() {
            @Override
            public void onLoadMore() {
                // Marks the next reply as a load-more page so onServerResponse sends it to the
                // background parser.
                loadingMore = true;
                requestInterests(RequestType.GET);
            }
        });

        noResultView = (TextView)rootView.findViewById(R.id.no_result);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.back_arrow:
                if(AppUtils.isContextValid(getActivity())) {
                    getActivity().onBackPressed();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public int getPageIndex() {
        // page already counts the last requested page, so after the first request (page 1) this
        // returns 0.
        return page - 1;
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
    public void resetLoadingMore() {
        loadingMore = false;
    }

    @Override
    public boolean isLoadingMore() {
        return loadingMore;
    }

    @Override
    public int getResultCount() {
        return totalCount;
    }

    @Override
    public void onSelected(Object cs) {
        // nothing is going to happen here
    }

    @Override
    public void onInterestClick(Object interestClicked, boolean isClaimed) {

        // Users open as NOT_FRIEND and interests as INTEREST_NOT_CLAIMED; any other object, or an
        // empty id, does nothing. The host activity must implement ProfileActionHandler or the
        // cast throws.
        String id = null;
        ProfileNavigation.RelationType type = null;

        if(interestClicked instanceof HLUserGeneric) {
            id = ((HLUserGeneric)interestClicked).getId();
            type = ProfileNavigation.RelationType.NOT_FRIEND;
        }

        if(interestClicked instanceof Interest) {
            id = ((Interest)interestClicked).getId();
            type = ProfileNavigation.RelationType.INTEREST_NOT_CLAIMED;
        }

        if(!AppUtils.isStringValid(id) || type == null) {
            return;
        }

        ((ProfileActionHandler) getActivity()).openRelation(type, id);
    }

    @Override
    public void onServerResponse(int message, JSONArray response) {
        super.onServerResponse(message, response);
        AppUtils.setRefreshing(swipeRefresh, false);
        // Set for every message code, from the length of this reply only; a null reply counts as
        // 0.
        totalCount = response != null ? response.length() : 0;
        switch (message) {
            case 1508:
                // A load-more reply goes through AsyncJsonParser and comes back in onJsonParsed; a
                // first or refreshed page is parsed immediately.
                if(loadingMore) {
                    new AsyncJsonParser(this, AsyncJsonParser.ContactListType.INTERESTS)
                            .execute(response);
                } else {
                    try {
                        parseInterests(response, false);
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    public void onServerError(int message, int error) {
        super.onServerError(message, error);
        AppUtils.setRefreshing(swipeRefresh, false);
        // Any server error replaces the list with the generic error text.
        recyclerView.setVisibility(View.GONE);
        noResultView.setText(R.string.error_generic_list);
        noResultView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestFailed(int remoteCall) {
        AppUtils.setRefreshing(swipeRefresh, false);
        // A failed request is shown the same way as a server error, with error code 0.
        onServerError(remoteCall, 0);
    }

    @Override
    public void onRealmAvailable(io.realm.Realm realm) {

    }

    @Override
    public void onJsonParsed(JSONArray results) {
        // inThread is true, so parseInterests only appends items and changes neither the views nor
        // the adapter.
        try {
            parseInterests(results, true);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    private void requestInterests(RequestType type) {

        Object[] message = null;

        try {
            // The pre-increment happens before the build call, so page moves forward even if
            // building the message throws.
            if (type == RequestType.GET && AppUtils.isStringValid(categoryId)) {
                message = MessageBuilder.buildInterestsByCategoryRequest(currentUser.getId(), categoryId, ++page);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }

        // The message is sent only when the fragment sits in a BaseActivity, whose reference the
        // socket manager receives with this listener.
        if(getActivity() instanceof BaseActivity) {
            SocketManager.getInstance((HLApp) getActivity().getApplication())
                    .sendMessage(this, (BaseActivity) getActivity(), message);
        }
    }

    private void parseInterests(JSONArray response, boolean inThread) throws JSONException {

        // An empty first page on the main-thread path shows the category's no-interests text
        // instead of the list.
        if(page == 1 && (response == null || response.length() == 0) && !inThread) {
            recyclerView.setVisibility(View.GONE);
            noResultView.setText(R.string.no_interests_in_category);
            noResultView.setVisibility(View.VISIBLE);
            return;
        }

        if(!inThread) {
            recyclerView.setVisibility(View.VISIBLE);
            noResultView.setVisibility(View.GONE);
        }

        // Page 1 replaces earlier content and later pages append; a refresh resets to page 1, then
        // scrolling adds page 2 after it.
        if(page == 1) {
            if (items == null) {
                items = new ArrayList<>();
            } else {
                items.clear();
            }
        }

        if(response != null) {
            for(int i = 0; i < response.length(); i++) {
                JSONObject interestJson = response.getJSONObject(i);
                // Each array entry must be a JSON object; getJSONObject throws JSONException
                // otherwise, which stops the loop with earlier entries already added.
                Interest interest = new Interest().deserializeToClass(interestJson);
                items.add(interest);
            }

            if(!inThread) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
