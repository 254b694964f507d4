/*
 * Searches people or interests for a query and shows the results in a paged list. Arguments or
 * saved state supply the query, search type, filters and an avatar URL; onCreateView restores
 * them, and onResume starts the first search once per resume. Each request increments page. A 4000
 * reply replaces the list on page 1; after a load-more has set pendingSearch, the reply is parsed
 * in the background and appended. Interest replies are merged by category in categoriesByName and
 * flattened into items as a category name followed by its interests. Taps open a person or an
 * interest through the host ProfileActionHandler.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.adapters.ContactAdapter;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.base.PageCallbacks;
import rs.fensaria.highlanders_app.models.HLUserGeneric;
import rs.fensaria.highlanders_app.models.Interest;
import rs.fensaria.highlanders_app.models.InterestCategory;
import rs.fensaria.highlanders_app.models.enums.SearchTypeEnum;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.AsyncJsonParser;
import rs.fensaria.highlanders_app.utility.LoadMoreScrollListener;
import rs.fensaria.highlanders_app.utility.Logger;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;
import rs.fensaria.highlanders_app.utility.image.SearchHelper;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;

import us.highlanders.app.R;

public class ProfileSearchFragment extends BaseFragment
        implements
        View.OnClickListener,
        ServerMessageListener, ServerResponseListener,
        SearchHelper.SearchTextListener, AsyncJsonParser.ContactListTaskListener, ContactAdapter.ItemClickListener {

    public static final String TAG = ProfileSearchFragment.class.getCanonicalName();

    private String query;
    private SearchTypeEnum searchType;
    /**
     * Sent with every search request.
     */
    private String firstFilter;
    private String secondFilter;
    private String imageUrl;

    private TextView titleView;
    private ImageView avatarView;
    private RecyclerView resultsView;
    private EditText searchField;
    private TextView noResultsView;
    private LinearLayoutManager layoutManager;
    private ContactAdapter adapter;
    /**
     * Handed to the ContactAdapter in onActivityCreated. The code below clears and refills this
     * same list rather than replacing it, except when it is null.
     */
    private List<Object> items = new ArrayList<>();
    /**
     * Categories seen since the current search started, keyed by category name. parseInterests
     * merges each page into this map and rebuilds items from it.
     */
    private Map<String, InterestCategory> categoriesByName = new ConcurrentHashMap<>();
    /**
     * Number of the last page requested: 0 before any request and 1 after the first, because
     * requestSearchPage pre-increments it.
     */
    private int page = 0;
    /**
     * False until setUpViews has run the first search after a resume; onPause sets it back to
     * false.
     */
    private boolean initialized = false;
    /**
     * Length of the latest reply array, returned by getResultCount.
     */
    private int totalCount;
    private SearchHelper searchBoxHelper;
    /**
     * True from a load-more request until resetLoadingMore. While it is set, a 4000 reply is
     * parsed in the background and appended.
     */
    private boolean pendingSearch;
    private SwipeRefreshLayout swipeRefresh;

    @Override
    public void onPause() {
        // Makes the next onResume put the query back into the field and search again from page 1.
        initialized = false;

        onSaveInstanceState(new Bundle());

        // hide kb if needed
        AppUtils.hideKeyboard(searchField);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(getContext(), "SearchProfile");

        // Uses the layout manager and adapter made in onActivityCreated, which runs before the
        // first resume.
        setUpViews();
    }

    @Override
    public void onStart() {
        super.onStart();

        registerMessageReceiver();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created once here rather than in bindViews, so setUpViews reattaches the same manager
        // and adapter on every resume.
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        adapter = new ContactAdapter(items, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        searchBoxHelper = new SearchHelper(this);

        // Turns on the options menu while the fragment is being created.
        setHasOptionsMenu(true);
    }

    @Override
    public void onRequestFailed(int requestCode) {
        // A failed request only stops the refresh spinner; the list is left as it was.
        AppUtils.setRefreshing(swipeRefresh, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save fragment status
        outState.putString("extra_param_1", query);
        outState.putSerializable("extra_param_2", searchType);
        outState.putString("extra_param_3", firstFilter);
        outState.putString("extra_param_4", secondFilter);
        outState.putString("extra_param_5", imageUrl);
    }

    protected void registerMessageReceiver() {
        if (serverMessageReceiver == null)
            serverMessageReceiver = new ServerMessageReceiver();
        serverMessageReceiver.setListener(this);
    }

    @Override
    public int getPageIndex() {
        // Zero-based index of the last requested page: 0 after the first request, 1 after one
        // load-more.
        return page - 1;
    }

    protected void setUpViews() {
        // set views data
        if (AppUtils.isStringValid(this.imageUrl))
            ImageLoader.loadAvatar(getContext(), this.imageUrl, this.avatarView);

        // INNER_CIRCLE gets the profile title; any other type, null included, gets the interests
        // title.
        titleView.setText((searchType == SearchTypeEnum.INNER_CIRCLE) ?
                R.string.title_search_profile :
                R.string.title_search_interests
        );

        resultsView.setLayoutManager(this.layoutManager);
        resultsView.setAdapter(this.adapter);

        if (!initialized) {
            // set query and start search
            searchField.setText(this.query);
            // Starts a fresh search from page 1 with the restored query, whatever its value.
            onSearchTextChanged(this.query);

            initialized = true;
        }
    }

    @Override
    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    /**
     * Each key is read only when present, so a missing key keeps the field's current value; a null
     * bundle changes nothing.
     */
    protected void restoreArguments(Bundle args) {
        if (args != null) {
            if (args.containsKey("extra_param_1"))
                query = args.getString("extra_param_1");
            if (args.containsKey("extra_param_2"))
                searchType = (SearchTypeEnum) args.getSerializable("extra_param_2");
            if (args.containsKey("extra_param_3"))
                firstFilter = args.getString("extra_param_3");
            if (args.containsKey("extra_param_4"))
                secondFilter = args.getString("extra_param_4");
            if (args.containsKey("extra_param_5"))
                imageUrl = args.getString("extra_param_5");
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_arrow:
                // Skips going back once the fragment is no longer attached to an activity.
                if (getActivity() != null)
                    getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public PageCallbacks getPageCallbacks() {
        return pageCallbacks;
    }

    @Override
    public void resetLoadingMore() {
        // Ends the load-more state, so the next 4000 reply goes straight to displayResults instead
        // of through AsyncJsonParser.
        pendingSearch = false;
    }

    @Override
    public boolean isLoadingMore() {
        return pendingSearch;
    }


    /**
     * Keys "extra_param_1" to "extra_param_5" match those in onSaveInstanceState, so
     * restoreArguments can read either bundle.
     */
    public static ProfileSearchFragment newInstance(
            String query, SearchTypeEnum searchType,
            String firstFilter, String secondFilter,
            String imageUrl
    ) {
        Bundle args = new Bundle();

        args.putString("extra_param_1", query);
        args.putSerializable("extra_param_2", searchType);
        args.putString("extra_param_3", firstFilter);
        args.putString("extra_param_4", secondFilter);
        args.putString("extra_param_5", imageUrl);

        ProfileSearchFragment fragment = new ProfileSearchFragment();
        fragment.setArguments(args);

        return fragment;
    }

    protected void bindViews(View tmpView) {
        // update toolbar data
        View toolbar = tmpView.findViewById(R.id.toolbar);
        toolbar.findViewById(R.id.back_arrow).setOnClickListener(this);
        avatarView = (ImageView) toolbar.findViewById(R.id.profile_picture);
        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);

        // update main page data
        View searchBox = tmpView.findViewById(R.id.search_box);
        searchField = (EditText) searchBox.findViewById(R.id.search_field);
        searchField.setHint(R.string.profile_search_box_hint);

        // Normally already created in onCreate; this fallback ensures configureViews always gets a
        // helper.
        if (searchBoxHelper == null)
            searchBoxHelper = new SearchHelper(this);

        searchBoxHelper.configureViews(searchBox, searchField);

        searchField.setText(this.query);

        noResultsView = (TextView) tmpView.findViewById(R.id.no_result);
        resultsView = (RecyclerView) tmpView.findViewById(R.id.generic_rv);
        // When the list scrolls near its end, requests the next page of the same query.
        resultsView.addOnScrollListener(new LoadMoreScrollListener() {
            @Override
            public void onLoadMore() {
                // perform search
                requestSearchPage(query);

                // This flag sends the matching 4000 reply through AsyncJsonParser, so that page is
                // appended to the list.
                pendingSearch = true;
            }
        });

        // A pull to refresh runs the current query again from page 1.
        swipeRefresh = AppUtils.setupSwipeRefresh(tmpView, () -> {
            AppUtils.setRefreshing(swipeRefresh, true);
            // perform search
            onSearchTextChanged(query);
        });
    }

    /**
     * Shows the search results, or the empty state when the first page has none.
     *
     * @param searchResults
     * @param appendResults
     */
    private void displayResults(JSONArray searchResults, boolean appendResults) {
        // The empty state shows only for page 1; an empty later page keeps the list on screen. For
        // example, 10 users on page 1 followed by an empty page 2 leaves the 10 users shown.
        if ((this.page == 1) && (searchResults == null || searchResults.length() == 0)) {
            //update view
            resultsView.setVisibility(View.GONE);
            noResultsView.setText(R.string.no_search_result);
            noResultsView.setVisibility(View.VISIBLE);
        } else {
            // update view
            resultsView.setVisibility(View.VISIBLE);
            noResultsView.setVisibility(View.GONE);

            // if it is not a new search, keep current list
            if (this.page == 1) {

                // Page 1 replaces the list and its categories. Later pages append to it.
                if (items != null)
                    items.clear();
                else
                    items = new ArrayList<>();
                // Clearing the category map as well stops a new search from merging into the
                // previous search's categories.
                categoriesByName.clear();
            }

            try {
                if (searchType == SearchTypeEnum.INNER_CIRCLE) {
                    // Each element is one user. On load-more page 2, the new users follow the
                    // page-1 users already in items.
                    for (int x = 0; x < searchResults.length(); x++) {
                        JSONObject userElement = searchResults.getJSONObject(x);

                        HLUserGeneric temp = new HLUserGeneric()
                                .deserializeToClass(userElement);

                        items.add(temp);
                    }

                    // Appended results are not announced to the adapter here.
                    if (!appendResults)
                        adapter.notifyDataSetChanged();
                } else {
                    // analyze by category
                    parseInterests(searchResults, appendResults);
                }
            } catch (JSONException jsonError) {
                // A malformed element stops the loop, and users added before it stay in items.
                Logger.error(TAG, jsonError.getMessage(), jsonError);
            }
        }
    }

    @Override
    public void onSearchTextChanged(String query) {
        // Any text change restarts paging. Page goes back to 0, so the request below asks for page
        // 1 and the reply clears the list.
        this.query = query;

        page = 0;

        // clear first
        if (categoriesByName != null)
            categoriesByName.clear();

        requestSearchPage(query);
    }

    /**
     * Pre-increments page, so page holds the number of the latest request; displayResults compares
     * that number with 1.
     */
    private void requestSearchPage(String query) {
        MessageBuilder.sendSearchRequest(
                (BaseActivity) getActivity(),
                query,
                this.searchType,
                this.firstFilter,
                ++page,
                this
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View tmpView = inflater.inflate(R.layout.fragment_generic_list, container, false);

        // Saved state takes precedence over the arguments, and all five keys are read from the
        // same bundle.
        restoreArguments((savedInstanceState != null) ? savedInstanceState : getArguments());

        // With the arguments cleared, a later onCreateView without saved state restores nothing,
        // and the fields keep their current values.
        setArguments(null);

        // init layout's views and generic arguments
        bindViews(tmpView);

        return tmpView;
    }

    @Override
    public int getResultCount() {
        return this.totalCount;
    }

    /**
     * Casts the activity to ProfileActionHandler, so the host must implement it. Selections that
     * don't match the item class for the search type are ignored.
     */
    @Override
    public void onSelected(Object selectedItem) {
        if (this.searchType == SearchTypeEnum.INNER_CIRCLE) {
            if ((selectedItem instanceof HLUserGeneric))
                // open profile page
                ((ProfileActionHandler) getActivity()).openRelation(
                        ProfileNavigation.RelationType.NOT_FRIEND,
                        ((HLUserGeneric) selectedItem).getId()
                );
        } else if (this.searchType == SearchTypeEnum.INTERESTS) {
            if ((selectedItem instanceof Interest)) {
                String interestPID = ((Interest) selectedItem).getId();

                // An interest without an id only hides the loading indicator.
                if (AppUtils.isStringValid(interestPID))
                    // open public interest page
                    ((ProfileActionHandler) getActivity()).openRelation(
                            ProfileNavigation.RelationType.INTEREST_NOT_CLAIMED,
                            interestPID
                    );
                else
                    pageCallbacks.hideLoading();
            }
        }
    }

    /* ServerMessageListener interface */

    @Override
    public void onServerResponse(int requestCode, JSONArray responseData) {
        super.onServerResponse(requestCode, responseData);

        // Every reply stops the pull-to-refresh spinner, whatever its request code.
        AppUtils.setRefreshing(swipeRefresh, false);

        // The total is the length of this one response, not a server-wide count.
        totalCount = responseData != null ? responseData.length() : 0;

        switch (requestCode) {
            case 4000:

                //update results view
                if (pendingSearch) {
                    // A load-more reply is parsed in the background. The results come back through
                    // onJsonParsed, which calls displayResults with appending on.
                    new AsyncJsonParser(
                            this,
                            AsyncJsonParser.ContactListType.SEARCH
                    )
                            .execute(responseData);
                } else
                    displayResults(responseData, false);

                break;
        }

    }

    @Override
    public void onServerError(int requestCode, int errorCode) {
        super.onServerError(requestCode, errorCode);

        AppUtils.setRefreshing(swipeRefresh, false);

        // Only search errors show the list alert; for other request codes, the spinner is simply
        // stopped.
        switch (requestCode) {
            case 4000:

                // error handling
                pageCallbacks.showAlert(R.string.error_generic_list);
                break;
        }
    }


    /* UTILS */

    /**
     * Organizes the interests of the first response element by category.
     *
     * @param interestsList
     * @param appendResults
     * @throws JSONException
     */
    private void parseInterests(JSONArray interestsList, boolean appendResults) throws JSONException {
        // Only the first element is read. Its keys are category display names, and each value is
        // one category with its interests.
        JSONObject responseChilds = interestsList.getJSONObject(0);
        if (responseChilds != null) {

            Iterator<String> interestCategoryNameIt = responseChilds.keys();

            while (interestCategoryNameIt.hasNext()) {
                String categoryName = interestCategoryNameIt.next();
                InterestCategory category = new InterestCategory()
                        .deserializeToClass(
                                responseChilds.getJSONObject(categoryName)
                        );

                // The key becomes the header text shown, while merging below uses the deserialized
                // name.
                category.setNameToDisplay(categoryName);

                // The map is keyed by the category's own name; a category appearing again on a
                // later page keeps its earlier interests and takes this page's after them.
                InterestCategory listed = categoriesByName.get(category.getName());
                // Example: page 1 brings category A with interest a1, and page 2 brings A with a2
                // and B with b1. The map then holds A with a1 and a2, and B with b1.
                if (listed != null)
                    listed.getInterests().addAll(category.getInterests());
                else
                    categoriesByName.put(category.getName(), category);
            }

            // clean current and add identities sorted by category
            if (items != null)
                items.clear();
            else
                items = new ArrayList<>();

            // sort categories
            List<InterestCategory> temp = new ArrayList<InterestCategory>(categoriesByName.values());
            // Items is rebuilt from the whole map on every page, so earlier categories are placed
            // again by CategorySortOrderComparator rather than staying where they were.
            Collections.sort(temp, InterestCategory.CategorySortOrderComparator);

            for (InterestCategory category : temp)
                if (category != null) {

                    // The display name String is the header row; onSelected ignores it because it
                    // is neither an Interest nor a user.
                    items.add(category.getNameToDisplay());

                    items.addAll(category.getInterests());
                }

            // if it is not a new search, keep current list
            if (!appendResults)
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onJsonParsed(JSONArray results) {
        // Results that AsyncJsonParser parsed after a load-more are always shown with appending
        // on.
        displayResults(results, true);
    }

    @Override
    public void onRealmAvailable(Realm realm) {
    }

}
