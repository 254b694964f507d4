/*
 * Shows a searchable, single-select list of wish elements for one wish step and filters it locally
 * as the user types. The host's element load arrives under origin 1600; it replaces the list and
 * sets the host's title and subtitle. Replies under 4000 are either parsed off-thread by
 * AsyncJsonParser and appended as a further page, or shown directly, depending on localSearch. Two
 * lists are kept: elements holds everything received, and filteredElements backs the adapter and
 * holds the entries matching searchText. Selecting a row toggles it, clears every other selection
 * and tells the host whether Next is enabled, and onNext passes the choice to the host and
 * confirms it.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.wishes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.adapters.WishSelectionAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.fensaria.highlanders_app.base.PageCallbacks;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.models.WishListElement;
import rs.fensaria.highlanders_app.models.enums.SearchTypeEnum;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.AsyncJsonParser;
import rs.fensaria.highlanders_app.utility.Logger;
import rs.fensaria.highlanders_app.utility.image.SearchHelper;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import us.highlanders.app.R;

public class WishSearchFragment extends BaseFragment implements
        View.OnClickListener, ServerMessageListener,
        ServerResponseListener, SearchHelper.SearchTextListener,
        AsyncJsonParser.ContactListTaskListener, WishSelectionAdapter.WishSelectionListener,
        WishesActivity.OnWishesEventListener {

    public static final String TAG = WishSearchFragment.class.getCanonicalName();

    // Views

    private EditText searchField;
    /**
     * Picks the search hint: INTERESTS gets the interest hint, and any other type gets the profile
     * hint.
     */
    private SearchTypeEnum searchType;
    private SwipeRefreshLayout refreshLayout;
    private TextView noResultView;
    private RecyclerView recyclerView;

    // Data
    private LinearLayoutManager layoutManager;
    private WishSelectionAdapter adapter;
    /**
     * Backs the adapter; it is cleared and refilled in place and then followed by
     * notifyDataSetChanged.
     */
    private List<WishListElement> filteredElements;
    private List<WishListElement> elements;
    private SearchHelper searchWatcher;
    private String searchText;
    private WishListElement selectedElement;
    private ConcurrentHashMap<String, Boolean> selectedElements;

    /**
     * Reported by isLoadingMore and reset to false by resetLoadingMore; when true, 4000 replies
     * are parsed asynchronously and appended.
     */
    private boolean localSearch;
    private int itemCount;
    /**
     * One-based; getPageIndex returns page - 1, so the first page is index 0.
     */
    private int page = 1;

    /**
     * The lists exist before onCreate, so the adapter always receives a non-null list.
     */
    public WishSearchFragment() {
        elements = new ArrayList<>();
        filteredElements = new ArrayList<>();
        selectedElements = new ConcurrentHashMap<>();
    }

    public static WishSearchFragment newInstance(SearchTypeEnum type) {
        Bundle args = new Bundle();
        args.putSerializable("extra_param_1", type);

        WishSearchFragment fragment = new WishSearchFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        // In TRIGGER mode with selection enabled, taps on rows come back through onWishSelected.
        adapter = new WishSelectionAdapter(filteredElements, this, WishSelectionAdapter.WishListMode.TRIGGER);
        adapter.setSelectionEnabled(true);
        wishesView.setListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        searchWatcher = new SearchHelper(this);
        setHasOptionsMenu(true);
    }

    @Override
    public PageCallbacks getPageCallbacks() {
        return pageCallbacks;
    }

    @Override
    public void resetLoadingMore() {
        localSearch = false;
    }

    @Override
    public boolean isLoadingMore() {
        return localSearch;
    }

    @Override
    public int getPageIndex() {
        return page - 1;
    }

    @Override
    public int getResultCount() {
        return itemCount;
    }

    @Override
    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void onNext() {
        // Hands the last tapped element to the host and confirms it; the host's Next state comes
        // from onWishSelected.
        wishesView.setSelectedElement(selectedElement);
        wishesView.confirmSelection();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.layout_search_plus_rv, container, false);

        // State is restored before bindViews, so the restored search text is what the field shows.
        restoreState(savedInstanceState == null ? getArguments() : savedInstanceState);
        bindViews(rootView);

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        AppUtils.hideKeyboard(searchField);
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsTracker.trackScreen(getContext(), "WishSearchUsersInterests");
        wishesView.loadElements(WishesActivity.ListType.ELEMENTS, false);
        // updateViews re-attaches the layout manager and adapter and restores the field text and
        // hint on every resume.
        wishesView.showLoading();
        updateViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        registerMessageReceiver();
    }

    @Override
    public void onRequestFailed(int origin) {
        AppUtils.setRefreshing(refreshLayout, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("extra_param_1", searchType);
        outState.putString("extra_param_2", searchText);
    }

    protected void registerMessageReceiver() {
        if (serverMessageReceiver == null) serverMessageReceiver = new ServerMessageReceiver();
        serverMessageReceiver.setListener(this);
    }

    protected void updateViews() {
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        searchField.setText(searchText);
        searchField.setHint(searchType == SearchTypeEnum.INTERESTS ? R.string.interest_search_box_hint_3 :
                R.string.profile_search_box_hint_2);
    }

    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("extra_param_1")) {
                searchType = (SearchTypeEnum) savedInstanceState.getSerializable("extra_param_1");
            }
            if (savedInstanceState.containsKey("extra_param_2")) {
                searchText = savedInstanceState.getString("extra_param_2");
            }
        }
    }

    protected void bindViews(View rootView) {
        View searchBox = rootView.findViewById(R.id.search_box);
        searchField = (EditText) searchBox.findViewById(R.id.search_field);

        // onCreateView runs before onActivityCreated, so on first creation the watcher is made
        // here.
        if (searchWatcher == null) searchWatcher = new SearchHelper(this);

        searchWatcher.configureViews(searchBox, searchField);
        searchField.setText(searchText);

        // Pull-to-refresh asks the host to reload the step's elements; the spinner is stopped in
        // onServerResponse, onServerError or onRequestFailed.
        refreshLayout = AppUtils.setupSwipeRefresh(rootView, new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                AppUtils.setRefreshing(refreshLayout, true);
                wishesView.loadElements(WishesActivity.ListType.ELEMENTS, false);
            }
        });

        noResultView = (TextView) rootView.findViewById(R.id.no_result);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.generic_rv);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.back_arrow:
                if (getActivity() != null) getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onWishSelected(WishListElement wishElement) {
        // Pull-to-refresh is turned off once a row is tapped; only the empty-list branch of
        // populateList turns it on again.
        refreshLayout.setEnabled(false);
        selectedElement = wishElement;
        // Tapping the selected row again deselects it.
        selectedElement.setSelected(!selectedElement.isSelected());
        // Every other element is cleared, including those hidden by the current filter, so at most
        // one stays selected.
        com.annimon.stream.Stream.of(elements)
                .forEach(new com.annimon.stream.function.Consumer<WishListElement>() {
                    @Override
                    public void accept(WishListElement friend) {
                        if (!selectedElement.equals(friend)) {
                            friend.setSelected(false);
                        }
                    }
                });
        adapter.notifyDataSetChanged();
        // Next is enabled only while a row is selected, and the friend ID is passed as null on
        // deselection.
        wishesView.setSelected(selectedElement.isSelected());
        wishesView.setSelectedFriendId(selectedElement.isSelected() ? selectedElement.getFriendID() : null);
        Logger.log(TAG, "InnerCircle selection with ID: " + selectedElement.getFriendID());
    }

    @Override
    public void onServerResponse(int origin, JSONArray result) {
        super.onServerResponse(origin, result);
        AppUtils.setRefreshing(refreshLayout, false);
        // Null or empty replies only stop the spinner; itemCount is the outer array's length, so a
        // 1600 reply counts as 1 whatever its item count.
        if (result != null && result.length() != 0) {
            itemCount = result.length();
            switch (origin) {
                case 1600: {
                    // A missing "items" array reaches populateList as null, which on page 1 shows
                    // the no-result view.
                    JSONArray items = result.optJSONObject(0).optJSONArray("items");
                    // The step's list is one page: it replaces what was shown.
                    page = 1;
                    try {
                        populateList(items, false);
                    } catch (JSONException e) {
                        Logger.error(TAG, e.getMessage(), e);
                        // After a parse error the title and subtitle are left unchanged.
                        return;
                    }
                    wishesView.setTitle(result.optJSONObject(0).optString("title"));
                    wishesView.setSubTitle(result.optJSONObject(0).optString("subTitle"));
                    break;
                }
                case 4000: {
                    // When localSearch is true, the parsed array comes back in onJsonParsed, which
                    // advances the page and appends.
                    if (localSearch) {
                        new AsyncJsonParser(this, AsyncJsonParser.ContactListType.SEARCH).execute(result);
                    } else {
                        try {
                            populateList(result, false);
                        } catch (JSONException e) {
                            Logger.error(TAG, e.getMessage(), e);
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onServerError(int origin, int errorCode) {
        super.onServerError(origin, errorCode);
        AppUtils.setRefreshing(refreshLayout, false);
        switch (origin) {
            case 4000:
                // Only a failed 4000 request raises an alert; other origins just stop the spinner.
                pageCallbacks.showAlert(R.string.error_generic_list);
                break;
            default:
                break;
        }
    }

    private void populateList(JSONArray result, boolean appending) throws JSONException {
        // On page 1 the list counts as empty if it is null, has no entries or starts with an
        // object that has no fields; for example, [{}] shows the no-result view.
        if (page == 1 && (result == null || result.length() == 0 ||
                result.getJSONObject(0) != null && result.getJSONObject(0).length() == 0)) {
            recyclerView.setVisibility(View.GONE);
            // The text depends on whether a search is active: a non-empty searchText gives the
            // no-search-result message.
            noResultView.setText(AppUtils.isStringValid(searchText) ?
                    R.string.no_search_result : R.string.no_result_wish_base_list_2);
            noResultView.setVisibility(View.VISIBLE);
            refreshLayout.setEnabled(true);
            return;
        }

        recyclerView.setVisibility(View.VISIBLE);
        noResultView.setVisibility(View.GONE);
        // Page 1 replaces what was shown, so both lists are emptied before the new entries are
        // added.
        if (page == 1) {
            if (elements == null) {
                elements = new ArrayList<>();
            } else {
                elements.clear();
            }
            if (filteredElements == null) {
                filteredElements = new ArrayList<>();
            } else {
                filteredElements.clear();
            }
        }
        try {
            JSONObject contact;
            WishListElement friend;
            for (int position = 0; position < result.length(); position++) {
                contact = result.getJSONObject(position);
                friend = new WishListElement().deserializeToClass(contact);
                elements.add(friend);
                // Each parsed element goes into both lists, so the shown list and the full list
                // hold the same objects.
                filteredElements.add(friend);
            }
            if (!appending) adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onJsonParsed(JSONArray result) {
        // A further page: it is appended after the pages shown.
        page++;
        try {
            populateList(result, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSearchTextChanged(final String text) {
        searchText = text;
        // Filtering is skipped while nothing has loaded; otherwise it is a case-insensitive
        // substring match, so "Hik" keeps "Hiking", and empty text keeps every element.
        if (elements != null && !elements.isEmpty()) {
            filteredElements.clear();
            filteredElements.addAll(com.annimon.stream.Stream.of(elements)
                    .filter(new com.annimon.stream.function.Predicate<WishListElement>() {
                        @Override
                        public boolean test(WishListElement element) {
                            return element.getName().toLowerCase().contains(text.toLowerCase());
                        }
                    }).collect(com.annimon.stream.Collectors.toList()));
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRealmAvailable(Realm realm) {
    }

}
