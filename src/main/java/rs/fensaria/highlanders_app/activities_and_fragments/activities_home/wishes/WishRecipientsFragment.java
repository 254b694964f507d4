/*
 * Lets the user choose who receives a wish, either all members or specific friends picked from a
 * searchable, pull-to-refresh list. On resume it asks the hosting wishes view to load elements,
 * and the server replies through onServerResponse: request 1600 carries an "items" array plus a
 * title and subtitle, while request 4000 is shown directly or, while searching, parsed by
 * AsyncJsonParser and returned through onJsonParsed. Both paths end in showElements, which
 * rebuilds allElements and shownElements and restores earlier ticks from selectedIds. Taps on the
 * two choices and on list rows edit selectedIds, and each change tells wishesView.setSelected
 * whether anything is chosen. onNext hands the ids on as step data under "members".
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.wishes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import app.adapters.WishSelectionAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.fensaria.highlanders_app.models.WishListElement;
import rs.fensaria.highlanders_app.base.BackPressListener;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.base.PageCallbacks;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.AsyncJsonParser;
import rs.fensaria.highlanders_app.utility.Logger;
import rs.fensaria.highlanders_app.utility.image.SearchHelper;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;

import us.highlanders.app.R;

/**
 * Acts as click handler for the two recipient choices, server listener, search-text listener,
 * row-selection listener for the adapter, async parse listener and the wishes activity's step
 * listener for the "next" action.
 */
public class WishRecipientsFragment extends BaseFragment implements
        View.OnClickListener,
        ServerMessageListener,
        ServerResponseListener,
        SearchHelper.SearchTextListener,
        WishSelectionAdapter.WishSelectionListener,
        AsyncJsonParser.ContactListTaskListener,
        WishesActivity.OnWishesEventListener {

    //region INTERFACES
    //endregion INTERFACES

    ////////////////////
    /////CONSTANTS//////
    ////////////////////
    //region CONSTANTS
    public final static String TAG = WishRecipientsFragment.class.getCanonicalName();
    //endregion //CONSTANTS

    ////////////////////
    ///INSTANCE VARS////
    ////////////////////
    //region INSTANCE VARS

    //the base views
    private View allMembersView;
    private View specificMembersView;
    /**
     * Holds the search box, the list and the no-result text; it is hidden from initViews onward
     * and only shown while "specific members" is selected.
     */
    private View recipientsLayout;

    //the search box components
    private EditText searchField;
    /**
     * Built in onCreate and, if still null, again in initViews; it reports typed text back through
     * onSearchTextChanged.
     */
    private SearchHelper searchHelper;

    //the recyclerview components
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * The adapter and layout manager stay null until onActivityCreated runs with an attached
     * activity.
     */
    private WishSelectionAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;

    //the no result component
    private TextView noResultView;

    //the string data members
    private String searchQuery;

    //the int data members
    private int currentPage = 1;
    private int totalCount;

    //the boolean data members
    private boolean searching;

    /**
     * Every element from the latest load; searching never removes entries from it.
     */
    private List<WishListElement> allElements = new ArrayList<>();
    /**
     * The filtered subset the adapter draws; the adapter holds this same list, so it is refilled
     * with clear and addAll rather than replaced.
     */
    private List<WishListElement> shownElements = new ArrayList<>();
    /**
     * Friend ids of ticked rows, or the single marker "all" when all members are chosen.
     */
    private ArrayList<String> selectedIds = new ArrayList<>();
    //endregion //INSTANCE VARS

    ////////////////////////////////////
    ////CONSTRUCTOR AND INITIALIZERS////
    ////////////////////////////////////
    //region CONSTRUCTOR AND INITIALIZERS
    public WishRecipientsFragment() {
        searching = false;
    }

    public static WishRecipientsFragment newInstance() {

        Bundle args = new Bundle();

        WishRecipientsFragment fragment = new WishRecipientsFragment();
        fragment.setArguments(args);

        return fragment;
    }
    //endregion CONSTRUCTOR AND INITIALIZERS

    //////////////////
    ////LIFECYCLE////
    ////////////////
    //region LIFECYCLE

    //region OVERRIDDEN METHODS
    @Override
    public void onNext() {

        // Nothing advances before a list has loaded. The first loaded element becomes the selected
        // element, and the ids travel as "members": two ticked friends give [idA, idB], the
        // all-members choice gives ["all"].
        if (allElements != null && !allElements.isEmpty()) {

            wishesView.setSelectedElement(allElements.get(0));
            Bundle wishNextSavedState = new Bundle();
            wishNextSavedState.putStringArrayList("members", selectedIds);
            wishesView.addStepData(wishNextSavedState);
            wishesView.confirmSelection();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes the fragment's back-press listener from the wishes activity once it is detached.
        if (getActivity() instanceof WishesActivity)
            ((WishesActivity) getActivity()).setBackPressListener((BackPressListener) null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume asks the wish view to reload elements, shows the loading state and
        // re-attaches the list with the saved search text.
        AnalyticsTracker.trackScreen(getContext(), "WishRecipientSelector");

        // Each resume asks the wish view to reload elements. The spinner shows until results come
        // back through onJsonParsed or onServerResponse.
        wishesView.loadElements(
                WishesActivity.ListType.ELEMENTS,
                false);
        wishesView.showLoading();
        setupViews();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listens for server messages from the start of the visible lifetime.
        registerServerListener();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.searchHelper = new SearchHelper(this);
    }

    @Override
    public void onRequestFailed(int errorCode) {

        // Stops the pull-to-refresh spinner before the error is shown, so it does not keep
        // spinning after a failed request.
        AppUtils.setRefreshing(swipeRefresh, false);
        pageCallbacks.showGenericError();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
    //endregion OVERRIDDEN METHODS

    //region SUPPORT METHODS
    protected void registerServerListener() {

        // An existing receiver is reused; only its listener is pointed at this fragment again.
        if (serverMessageReceiver == null)
            serverMessageReceiver = new ServerMessageReceiver();
        serverMessageReceiver.setListener(this);
    }

    protected void setupViews() {

        // The adapter and layout manager are built in onActivityCreated() only when getActivity() was non-null there; if
        // they are null, the list gets no adapter.
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        searchField.setText(searchQuery);
        searchField.setHint(R.string.action_search);
    }

    protected void setupArguments(Bundle savedInstanceState) {
    }

    @Override
    public int getPageIndex() {
        // Pages are counted from 1 here but reported from 0, so page 1 gives index 0.
        return currentPage - 1;
    }

    @Override
    public PageCallbacks getPageCallbacks() {
        return null;
    }

    @Override
    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    @Override
    public int getResultCount() {
        return totalCount;
    }
    //endregion SUPPORT METHODS

    //endregion //LIFECYCLE

    ////////////////////////////////////
    ///////ABSTRACT IMPLEMENTATIONS/////
    ////////////////////////////////////
    //region INTERFACES IMPLEMENTATION
    //endregion //INTERFACES IMPLEMENTATION

    ///////////////////
    ///OVERRIDE(ONE)///
    ///////////////////
    //region OVERRIDES

    //region SYSTEM CALLBACKS

    //region CLICK LISTENER METHODS
    @Override
    public void onClick(View v) {

        // Any tap on either choice drops the earlier selection, including ids and ticks in the
        // list, so switching between "all" and specific members starts clean.
        if (selectedIds == null)
            selectedIds = new ArrayList<>();
        else
            selectedIds.clear();
        // Clearing the ticks in allElements also clears them in shownElements, since both hold the
        // same element objects.
        for (WishListElement element : allElements)
            element.setSelected(false);
        adapter.notifyDataSetChanged();

        switch (v.getId()) {

            case R.id.all_members: {
                // Tapping an already chosen "all" just unchecks it; selectedIds was cleared above,
                // so the next step becomes disabled.
                if (allMembersView.isSelected())
                    allMembersView.setSelected(false);
                else {

                    // "All" cannot be picked before any element has loaded; this early return
                    // skips the final setSelected call, so the step state is not updated on this
                    // tap.
                    if (allElements == null || allElements.isEmpty())
                        return;

                    allMembersView.setSelected(true);
                    selectedIds.add("all");
                    if (specificMembersView.isSelected()) {

                        specificMembersView.setSelected(false);
                        recipientsLayout.setVisibility(View.GONE);
                    }
                }
            } break;
            case R.id.specific_members: {

                // Toggles specific selection and shows or hides the list to match; selectedIds is
                // empty after this tap, so the step stays disabled until a row is ticked.
                specificMembersView.setSelected(!specificMembersView.isSelected());
                if (allMembersView.isSelected())
                    allMembersView.setSelected(false);
                recipientsLayout.setVisibility(specificMembersView.isSelected() ? View.VISIBLE : View.GONE);
            } break;
        }

        // The step can go on only when at least one id, or the "all" marker, is held.
        wishesView.setSelected(selectedIds != null && !selectedIds.isEmpty());
    }
    //endregion CLICK LISTENER METHODS

    //endregion SYSTEM CALLBACKS

    //region VIEW INITIALIZATION
    protected void initViews(View fragmentView) {

        allMembersView = fragmentView.findViewById(R.id.all_members);
        allMembersView.setOnClickListener(this);
        specificMembersView = fragmentView.findViewById(R.id.specific_members);
        specificMembersView.setOnClickListener(this);
        recipientsLayout = fragmentView.findViewById(R.id.layout_box_recview);
        // Starts hidden, matching the unselected state of both choices.
        recipientsLayout.setVisibility(View.GONE);

        //setup the search box process
        View searchBox = recipientsLayout.findViewById(R.id.search_box);
        searchField = (EditText) searchBox.findViewById(R.id.search_field);
        if (searchHelper == null)
            searchHelper = new SearchHelper(this);
        // Wires the search box to the helper, which then feeds onSearchTextChanged.
        searchHelper.configureViews(searchBox, searchField);

        searchField.setText(searchQuery);

        noResultView =(TextView) recipientsLayout.findViewById(R.id.no_result);
        recyclerView = (RecyclerView) recipientsLayout.findViewById(R.id.generic_rv);
        swipeRefresh = AppUtils.setupSwipeRefresh(fragmentView, new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                // Pull-to-refresh reloads the same element list; the spinner is stopped again in
                // onServerResponse, onServerError or onRequestFailed.
                AppUtils.setRefreshing(swipeRefresh, true);
                wishesView.loadElements(
                        WishesActivity.ListType.ELEMENTS,
                        false);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without an attached activity no adapter or layout manager is made, and setupViews then
        // leaves the list without an adapter.
        if (getActivity() != null) {

            // The adapter gets shownElements itself, so later in-place edits to that list are what
            // it displays after a notify.
            adapter = new WishSelectionAdapter(
                    shownElements,
                    this,
                    WishSelectionAdapter.WishListMode.RECIPIENT);
            adapter.setSelectionEnabled(true);
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        }

        wishesView.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setupArguments(savedInstanceState == null ? getArguments() : savedInstanceState);

        //generate the fragment view
        int layoutResource = R.layout.fragment_wishes_recipients_ic;
        View fragmentView = inflater.inflate(layoutResource, container, false);

        //initiate Views and listeners on these
        initViews(fragmentView);

        //return the inflated view
        return fragmentView;
    }
    //endregion VIEW INITIALIZATION

    //region ON DATA MANIPULATION
    //endregion ON DATA MANIPULATION
    //endregion //OVERRIDES
    //endregion ////////////// OVERRIDE

    //region INTERFACE IMPLEMENTATIONS (if any)
    @Override
    public void onSearchTextChanged(String searchText) {
        // The query is kept so setupViews can restore the field on resume and showElements can
        // pick the no-result text.
        this.searchQuery = searchText;
        // Filtering is a case-insensitive substring match on names: "ann" matches "Joanna" but not
        // "Anita". Empty text matches every name, bringing back the full list; before anything has
        // loaded the typed text is only stored.
        if (allElements != null && !allElements.isEmpty()) {
            shownElements.clear();
            shownElements.addAll(
                    com.annimon.stream.Stream
                            .of(allElements)
                            .filter(
                                new com.annimon.stream.function.Predicate<WishListElement>() {
                                    @Override
                                    public boolean test(WishListElement wishListElement) {
                                        return wishListElement.getName().toLowerCase().contains(searchText.toLowerCase());
                                    }
                })
                            .collect(
                                com.annimon.stream.Collectors
                                    .toList()
                            )
            );
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void resetLoadingMore() {

        // Clears the flag that routes request 4000 results through the async parser.
        searching = false;
    }

    @Override
    public boolean isLoadingMore() {
        return this.searching;
    }

    @Override
    public void onWishSelected(WishListElement wishListElement) {

        // A row tap flips its tick and redraws before selectedIds is brought in line with it.
        wishListElement.setSelected(!wishListElement.isSelected());
        adapter.notifyDataSetChanged();
        //add the element to set of friend to send the wish to
        String friend = wishListElement.getFriendID();
        // The contains check keeps a friend id from being added twice; an untick removes it.
        if (wishListElement.isSelected() && !selectedIds.contains(friend)) {

            selectedIds.add(friend);
        }
        else if (!wishListElement.isSelected())
            selectedIds.remove(friend);

        wishesView.setSelected(selectedIds != null && !selectedIds.isEmpty());
    }

    @Override
    public void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        super.onActivityResult(aRequestCode, aResultCode, aData);

        if (getActivity() != null && (!(getActivity() instanceof BaseActivity))) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int aRequestCode, String[] aPermissions, int[] aGrantResults) {
        super.onRequestPermissionsResult(aRequestCode, aPermissions, aGrantResults);

        if (AppUtils.isContextValid(getActivity()) && getActivity() instanceof BaseActivity) {

            BaseActivity activity = (BaseActivity) getActivity();
        }
    }

    @Override
    public void onServerResponse(int requestCode, JSONArray aResponse) {
        super.onServerResponse(requestCode, aResponse);

        // The spinner is stopped for every reply, whatever the request code.
        AppUtils.setRefreshing(swipeRefresh, false);

        switch (requestCode) {

            case 1600: {

                // For 1600 only the first object is read: its "items" array feeds the list and its
                // "title" and "subTitle" go to the wish view.
                if (aResponse != null && aResponse.length() != 0) {

                    //parse the list of items and append it to current list
                    JSONArray listItems = aResponse.optJSONObject(0).optJSONArray("items");
                    try {
                        showElements(listItems, false);
                    } catch (JSONException e) {
                        Logger.error(TAG, e.getMessage(), e);
                        // On a parse failure the method returns before title and subtitle are set.
                        return;
                    }
                    wishesView.setTitle(aResponse.optJSONObject(0).optString("title"));
                    wishesView.setSubTitle(aResponse.optJSONObject(0).optString("subTitle"));
                }
            } break;
            case 4000: {

                // While searching, parsing runs through AsyncJsonParser with the search list type
                // and comes back in onJsonParsed; otherwise the array itself is treated as the
                // item list.
                if (searching) {

                    new AsyncJsonParser(
                            this,
                            AsyncJsonParser.ContactListType.SEARCH)
                            .execute(aResponse);
                }
                else {

                    try {
                        showElements(aResponse, false);
                    } catch (JSONException e) {
                        Logger.error(TAG, e.getMessage(), e);
                        return;
                    }
                }
            } break;
        }
    }

    @Override
    public void onServerError(int requestCode, int messageCode) {
        super.onServerError(requestCode, messageCode);

        AppUtils.setRefreshing(swipeRefresh, false);

        switch (requestCode) {

            case 1605: {

                // Only code 1605 shows an error; other codes just stop the spinner.
                pageCallbacks.showGenericError();
            } break;
        }
    }

    /**
     * Builds the list from raw JSON; dataSetChanged set to true would skip the adapter notify, and
     * every shown caller passes false.
     */
    private void showElements(JSONArray listItems, boolean dataSetChanged) throws JSONException {

        // An empty array counts as empty before listItems.getJSONObject(0) is read.
        if (currentPage == 1 &&
                (listItems == null || listItems.length() == 0 || (listItems.getJSONObject(0) != null && listItems.getJSONObject(0).length() == 0))) { //empty result

            // An empty first page hides the list and shows a message that depends on whether a
            // search query is set.
            recyclerView.setVisibility(View.GONE);
            noResultView.setText(
                    AppUtils.isStringValid(searchQuery) ?
                            R.string.no_search_result :
                            R.string.no_result_wish_base_list_2);
            noResultView.setVisibility(View.VISIBLE);
        }
        else {

            recyclerView.setVisibility(View.VISIBLE);
            noResultView.setVisibility(View.GONE);

            // The first page replaces both lists; with a higher page number new items are
            // appended.
            if (currentPage == 1) {

                if (allElements == null)
                    allElements = new ArrayList<>();
                else
                    allElements.clear();
                if (shownElements == null)
                    shownElements = new ArrayList<>();
                else
                    shownElements.clear();
            }

            try {

                for (int i = 0; i < listItems.length(); i++) {

                    JSONObject thisItem = listItems.getJSONObject(i);
                    WishListElement thisElement = new WishListElement().deserializeToClass(thisItem);
                    // A reload keeps the ticks of the friends chosen before it.
                    thisElement.setSelected(selectedIds.contains(thisElement.getFriendID()));
                    allElements.add(thisElement);
                }
                // Every element is copied into shownElements, so after a reload the full list
                // shows even if search text is present, until the text changes again.
                shownElements.addAll(allElements);
                if (!dataSetChanged)
                    adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                // A malformed item stops the loop; elements read before it stay in allElements,
                // but shownElements is not filled and the adapter is not notified.
                Logger.error(TAG, e.getMessage(), e);
            }
        }
    }
    //endregion

    @Override
    public void onJsonParsed(JSONArray elements) {

        try {
            // Results parsed in the background take the same path as direct replies.
            showElements(elements, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onRealmAvailable(final Realm realm) {
    }
    //endregion INTERFACE IMPLEMENTATIONS

    ///////////////
    //INNER CLASS//
    ///////////////
    //region INNER CLASS
    //endregion //INNER CLASS

    ///////////////////
    ////OBSERVABLES////
    ///////////////////
    //region OBSERVABLES
    //endregion //OBSERVABLES
}
