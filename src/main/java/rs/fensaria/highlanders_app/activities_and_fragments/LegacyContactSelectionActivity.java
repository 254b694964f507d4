/*
 * Lets the user pick one inner-circle member as legacy contact, listing either the circle or
 * search results within it, page by page. requestContacts sends socket messages and advances
 * pageNumber. Replies arrive in onServerResponse: code 1200 carries nested circle lists read by
 * parseUserLists, and 4000 carries flat search results read by appendUsers. Pages fetched by
 * scrolling go through AsyncJsonParser and come back in onJsonParsed. Both parsers drop two-step
 * verification contacts and add to allUsers, the adapter's list, replacing it when page 1 has
 * results. Tapping a row asks for confirmation and sends the request; a 1700 reply marks the row
 * and finishes with RESULT_OK.
 */
package rs.fensaria.highlanders_app.activities_and_fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import app.adapters.ContactAdapter;
import app.adapters.LegacyContactsAdapter;
import app.adapters.ShareCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.base.PageCallbacks;
import rs.fensaria.highlanders_app.models.HLUserGeneric;
import rs.fensaria.highlanders_app.models.enums.SearchTypeEnum;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.AsyncJsonParser;
import rs.fensaria.highlanders_app.utility.DialogUtils;
import rs.fensaria.highlanders_app.utility.LoadMoreScrollListener;
import rs.fensaria.highlanders_app.utility.Logger;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;
import rs.fensaria.highlanders_app.utility.image.SearchHelper;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;

import us.highlanders.app.R;

/**
 * Activity launched to select a Legacy contact out of the user's current IC.
 * <p>
 * It allows the user to search the IC and to select one of its members
 * as legacy contact.
 */

public class LegacyContactSelectionActivity extends BaseActivity implements View.OnClickListener, ServerMessageListener, ServerResponseListener, AsyncJsonParser.ContactListTaskListener, SearchHelper.SearchTextListener, ContactAdapter.ItemClickListener, ShareCallback {

    /**
     * Chooses which message requestContacts builds. CIRCLE and SEARCH fetch the next page of the
     * inner circle or of the search inside it, and both advance pageNumber. REQUEST asks for the
     * given user as legacy contact and leaves paging untouched.
     */
    private enum ContactSelectionMode {
        CIRCLE,
        SEARCH,
        REQUEST
    }

    public static final String LOG_TAG = LegacyContactSelectionActivity.class.getCanonicalName();

    /**
     * One-based number of the page last requested; 0 means nothing has been requested yet.
     * requestContacts pre-increments it, and onResume and onSearchTextChanged set it back to 0.
     * The next page is then 1, which is what makes the parsers clear allUsers.
     */
    private int pageNumber = 0;
    /**
     * Last text from the search box. A valid query makes resume, load-more and onJsonParsed take
     * the search path; an empty one falls back to the whole circle.
     */
    private String searchQuery;

    /**
     * Size of the last page received, read back through getResultCount. It is set before two-step
     * verification contacts are filtered out, so it can exceed the number of users actually added.
     */
    private int resultCount;

    private TextView toolbarTitle;

    private ImageView profileImage;

    private RecyclerView resultsRecycler;
    private TextView noResultsView;
    private LinearLayoutManager layoutManager;
    private LegacyContactsAdapter contactAdapter;

    private View searchBox;
    private EditText searchField;
    private SearchHelper searchBoxHelper;
    /**
     * True from a load-more request until resetLoadingMore. While it is set, responses 1200 and
     * 4000 go through AsyncJsonParser instead of being parsed inline.
     */
    private boolean searching = false;

    /**
     * Holds only the users kept from the page being parsed and is rebuilt for every page.
     */
    private List<HLUserGeneric> users = new ArrayList<>();
    /**
     * Every user shown so far, across pages; the list passed to LegacyContactsAdapter. It is only
     * cleared and appended to, never reassigned.
     */
    private List<HLUserGeneric> allUsers = new ArrayList<>();
    /**
     * Row of the contact picked in onSelectedWithView; a 1700 response reveals its request_sent
     * marker.
     */
    private View requestItemView;
    /**
     * Confirmation dialog for the picked contact. It stays open while the request is pending and
     * is dismissed when 1700 arrives.
     */
    private MaterialDialog dialog;

    /**
     * Called from onResume after the first page has been requested. The avatar is loaded only when
     * currentUser has a valid URL, and the recycler receives the layout manager and adapter built
     * in onCreate.
     */
    private void populateViews() {

        // Set up nested toolbar
        if (AppUtils.isStringValid(currentUser.getAvatarURL())) {
            ImageLoader.loadAvatar(this, currentUser.getAvatarURL(), profileImage);
        }

        toolbarTitle.setText(R.string.toolbar_legacy_title);

        // Text of the empty state that appendUsers and parseUserLists reveal when page 1 comes
        // back empty.
        noResultsView.setText(R.string.no_people_in_ic);

        // Populate results list
        resultsRecycler.setLayoutManager(layoutManager);
        resultsRecycler.setAdapter(contactAdapter);
    }

    /**
     * Looks up the toolbar, search and list views, so it must run after setContentView. onCreate
     * has normally already created the SearchHelper, in which case the null check keeps that
     * instance and only configures it.
     */
    protected void bindViews() {

        // Toolbar
        View toolbarView = findViewById(R.id.toolbar);
        toolbarView.findViewById(R.id.back_arrow).setOnClickListener(this);
        profileImage = toolbarView.findViewById(R.id.profile_picture);
        toolbarTitle = toolbarView.findViewById(R.id.toolbar_title);

        // Search field
        searchBox = findViewById(R.id.search_box);

        searchField = searchBox.findViewById(R.id.search_field);
        searchField.setHint(R.string.profile_search_box_hint);

        if (searchBoxHelper == null) { searchBoxHelper = new SearchHelper(this); }

        searchBoxHelper.configureViews(searchBox, searchField);

        noResultsView = findViewById(R.id.no_result);
        resultsRecycler = findViewById(R.id.generic_rv);
        // Marks the next page as a load-more so that its response takes the async parser path,
        // then asks for the following page from whichever source the current query selects.
        resultsRecycler.addOnScrollListener(new LoadMoreScrollListener() {
            @Override
            public void onLoadMore() {
                searching = true;

                if (AppUtils.isStringValid(searchQuery)) {

                    // Search inside IC; the query is already set
                    requestContacts(ContactSelectionMode.SEARCH, null);

                } else {

                    // Display the current IC
                    requestContacts(ContactSelectionMode.CIRCLE, null);
                }
            }
        });
    }

    protected void registerMessageReceiver() {

        if (serverMessageReceiver == null) {
            serverMessageReceiver = new ServerMessageReceiver();
        }

        serverMessageReceiver.setListener(this);
    }

    /**
     * Resetting pageNumber makes the next request page 1, so the first response replaces allUsers
     * rather than appending to it. For example, typing a query after scrolling to circle page 3
     * requests search page 1.
     */
    @Override
    public void onSearchTextChanged(@NonNull String query) {

        // Store the new query and restart paging
        searchQuery = query;
        pageNumber = 0;

        // An empty query shows the whole circle again
        requestContacts(AppUtils.isStringValid(query) ? ContactSelectionMode.SEARCH : ContactSelectionMode.CIRCLE, null);
    }

    /**
     * Zero-based index of the last requested page. For example, after the first request pageNumber
     * is 1 and this returns 0.
     */
    @Override
    public int getPageIndex() {

        return pageNumber - 1;
    }

    @Override
    public RecyclerView.Adapter getAdapter() {

        return contactAdapter;
    }

    @Override
    public int getResultCount() {

        return resultCount;
    }

    @Override
    public void onRequestFailed(int requestCode) {

        // Not in use
    }

    @Override
    public void onClick(View v) {

        // The back arrow leaves without a selection, so the caller receives RESULT_CANCELED.
        if (v.getId() == R.id.back_arrow) {

            setResult(RESULT_CANCELED);
            finish();
            // No transitions needed
        }
    }

    /*
        +++ INIT +++
     */

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_legacy_contact);
        setRootContent(R.id.root_content);

        // Created before bindViews, so bindViews finds it already set and only wires it to the
        // search views.
        searchBoxHelper = new SearchHelper(this);

        // Initializations
        bindViews();

        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        // Bound to allUsers, which the parsers fill; populateViews attaches it to the recycler.
        contactAdapter = new LegacyContactsAdapter(allUsers, this);
        contactAdapter.setHasStableIds(true);
    }

    @Override
    public void onPause() {

        super.onPause();
        // Hides the soft keyboard so it is not left open when the activity leaves the foreground.
        AppUtils.hideKeyboard(searchField);
    }

    @Override
    public void onResume(){

        super.onResume();

        AnalyticsTracker.trackScreen(this, "LegacyContactSelect");

        // Fetch the list (the circle, or the results of the query typed) from its first page
        pageNumber = 0;
        requestContacts(AppUtils.isStringValid(searchQuery) ? ContactSelectionMode.SEARCH : ContactSelectionMode.CIRCLE, null);

        populateViews();
    }

    @Override
    public void onStart() {

        super.onStart();
        // Sets the receiver's listener on every start, reusing the receiver once it has been
        // created.
        registerMessageReceiver();
    }

    @Override
    public void resetLoadingMore() {

        // Clears the load-more flag so later responses are parsed inline again.
        searching = false;
    }

    @Override
    public boolean isLoadingMore() {

        return searching;
    }

    /**
     * Reads a flat array of users, the form search pages bring, into allUsers. On page 1, a
     * non-empty array replaces the old list and an empty or null one switches to the empty state;
     * on later pages each kept user is appended. With updateList true, as the async path passes,
     * the adapter is not notified here.
     */
    private void appendUsers(JSONArray jsonArray, boolean updateList) {

        // pageNumber is already 1 for the first page, because requestContacts incremented it
        // before sending.
        if (pageNumber == 1) {

            if (jsonArray != null && jsonArray.length() != 0) {

                // IC has results; empty list before appending them
                allUsers.clear();

            } else {

                // Empty IC, inform the user
                resultsRecycler.setVisibility(View.GONE);
                noResultsView.setVisibility(View.VISIBLE);

                return;
            }
        }

        // Also runs on later pages, restoring the list in case an earlier page 1 had left the
        // empty state.
        resultsRecycler.setVisibility(View.VISIBLE);
        noResultsView.setVisibility(View.GONE);

        try {

            // Example: page 1 with 5 users, one of them a two-step verification contact, leaves
            // allUsers with 4 entries.
            users.clear();
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObj = jsonArray.getJSONObject(i);
                HLUserGeneric user = new HLUserGeneric().deserializeToClass(jsonObj);

                // As in the circle, users who are already two-step verification contacts are left
                // out.
                if (user != null && !currentUser.isTwoStepVerificationContact(user.getId())) {
                    users.add(user);
                }
            }

            // The users of this page are appended to allUsers, the list the adapter draws from.
            allUsers.addAll(users);

            if (!updateList) {
                contactAdapter.notifyDataSetChanged();
            }

        } catch (JSONException e) {
            // A malformed entry stops the page: users gathered before it are not appended, since
            // addAll comes after the loop.
            Logger.error(LOG_TAG, e.getMessage(), e);
        }
    }

    @Override
    public PageCallbacks getPageCallbacks() {
        return null;
    }

    @Override
    public void onSelected(Object item) {

        // Not in use
    }

    /**
     * Only HLUserGeneric rows react. The dialog's OK button sends the request but does not close
     * the dialog; the 1700 response closes it, while a 1700 error only hides loading.
     */
    @Override
    public void onSelectedWithView(Object item, View view) {

        if (item instanceof HLUserGeneric) {

            // Store the item view to update once the request is sent
            requestItemView = view;

            // Display a pop-up, asking for confirmation
            final HLUserGeneric user = (HLUserGeneric) item;
            // createDialog may return null; then nothing is shown and only requestItemView has
            // been updated.
            dialog = DialogUtils.createDialog(this, R.layout.custom_dialog_legacy_contact);
            if (dialog != null) {

                View dialogView = dialog.getCustomView();
                if (dialogView != null) {

                    TextView messageView = dialogView.findViewById(R.id.dialog_legacy_message);
                    messageView.setText(getString(R.string.dialog_legacy_message, user.getCompleteName()));

                    Button positive = dialogView.findViewById(R.id.button_positive);
                    positive.setText(R.string.ok);
                    positive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Request Identity to became legacy contact
                            requestContacts(ContactSelectionMode.REQUEST, user.getId());
                        }
                    });

                    View negative = dialogView.findViewById(R.id.button_negative);
                    negative.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }

                dialog.show();
            }
        }
    }

    /*
        +++ NETWORK +++
     */

    @Override
    public void onServerResponse(int requestCode, JSONArray jsonArray) {
        super.onServerResponse(requestCode, jsonArray);

        switch (requestCode) {

            // 1200 brings inner-circle pages in the nested lists form.
            case 1200: {

                // searching is set only by the load-more listener, so the first CIRCLE load parses
                // inline. Later pages go through AsyncJsonParser, which calls back onJsonParsed.
                if (searching) {

                    // Parse results
                    resultCount = jsonArray.length();
                    // resultCount here is the raw array length; when onJsonParsed passes the
                    // result to parseUserLists, it is overwritten with the user count.
                    new AsyncJsonParser(this, AsyncJsonParser.ContactListType.INNER_CIRCLE).execute(jsonArray);

                } else {

                    parseUserLists(jsonArray, false);
                }

                break;
            }
            // Acts only when onSelectedWithView stored a row. It shows that row's request_sent
            // marker, closes the dialog and finishes after 1000 ms, so the marker is visible
            // before the screen closes.
            case 1700: {

                if (requestItemView != null) {

                    View v = requestItemView.findViewById(R.id.request_sent);
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    DialogUtils.dismissDialog(dialog);

                    // Close the Activity after some time and inform the caller
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            setResult(RESULT_OK);
                            finish();
                        }
                    }, 1000);
                }

                break;
            }
            // 4000 brings flat search results. With no load-more pending they are appended inline,
            // and since pageNumber is 1 after a new query, the first page replaces allUsers.
            case 4000: {

                if (searching) {

                    // Parse results
                    resultCount = jsonArray.length();
                    new AsyncJsonParser(this, AsyncJsonParser.ContactListType.SEARCH).execute(jsonArray);

                } else {

                    // Just append result to the list
                    appendUsers(jsonArray, false);
                }

                break;
            }
        }
    }

    /**
     * Error during a network request.
     *
     * @param requestCode the request caused the error
     * @param error       the error code
     */
    @Override
    public void onServerError(int requestCode, int error) {
        super.onServerError(requestCode, error);

        // Only 1200 and 1700 errors are handled; a failed circle page keeps what allUsers already
        // holds and shows an alert.
        switch (requestCode) {

            case 1200: {

                showAlert(R.string.error_generic_list);
                break;
            }
            case 1700: {

                hideLoading();
                break;
            }
        }
    }

    /**
     * Sends the request matching the given mode.
     */
    private void requestContacts(ContactSelectionMode mode, String legacyContactId) {

        // legacyContactId is used only by REQUEST. CIRCLE and SEARCH pre-increment pageNumber, so
        // the page sent is the new value; from 0, the first call asks for page 1. SEARCH with an
        // empty query builds no message and leaves pageNumber unchanged.
        Object[] message = null;

        try {

            // Fetch full user list
            if (mode == ContactSelectionMode.CIRCLE) {
                message = MessageBuilder.getInnerCircle(currentUser.getId(), "Inner circle", ++pageNumber);
            } else if (mode == ContactSelectionMode.REQUEST) {
                message = MessageBuilder.requestLegacyContact(currentUser.getId(), legacyContactId);
            } else if (mode == ContactSelectionMode.SEARCH && AppUtils.isStringValid(searchQuery)) {
                message = MessageBuilder.search(currentUser.getId(), SearchTypeEnum.INNER_CIRCLE, searchQuery, ++pageNumber);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        SocketManager.getInstance((HLApp) getApplication()).sendMessage(this, this, message);
    }

    /**
     * Reads users from jsonArray[0].lists[0].users, the nested form of circle pages. A null or
     * empty top array shows the empty state plus an alert. A missing or empty first object or
     * first list returns without touching the views. Example: [{"lists":[{"users":[a,b,c]}]}] on
     * page 1 gives resultCount 3, clears allUsers, then adds whichever of a, b and c are not
     * two-step verification contacts.
     */
    private void parseUserLists(@Nullable JSONArray jsonArray, boolean updateList) {

        // The local users shadows the field, so the field is reached below as this.users.
        JSONArray lists, users;
        JSONObject list;
        boolean hasResults = false;

        if (jsonArray == null || jsonArray.length() == 0) {

            // Something went really wrong
            resultsRecycler.setVisibility(View.GONE);
            noResultsView.setVisibility(View.VISIBLE);
            showAlert(R.string.error_generic_update);

            return;
        }

        JSONObject object = jsonArray.optJSONObject(0);
        if (object != null) {
            lists = object.optJSONArray("lists");
            if (lists != null && lists.length() > 0) {
                list = lists.optJSONObject(0);
                if (list != null && list.length() > 0) {
                    users = list.optJSONArray("users");
                    if (users != null && users.length() > 0) {
                        hasResults = true;
                    }

                    // users is non-null whenever hasResults is true, so its length is read only in
                    // that case.
                    resultCount = hasResults ? users.length() : 0;
                    if (pageNumber == 1) {

                        if (hasResults) {

                            // Empty list before appending results to it
                            allUsers.clear();

                        } else {

                            // IC is empty, inform the user
                            resultsRecycler.setVisibility(View.GONE);
                            noResultsView.setVisibility(View.VISIBLE);

                            return;
                        }

                    } else if (!hasResults) {

                        // No more results, do not notify dataset changes
                        return;
                    }

                    resultsRecycler.setVisibility(View.VISIBLE);
                    noResultsView.setVisibility(View.GONE);

                    try {

                        this.users.clear();
                        for (int i = 0; i < users.length(); i++) {

                            JSONObject jsonObj = users.getJSONObject(i);
                            HLUserGeneric user = new HLUserGeneric().deserializeToClass(jsonObj);

                            if (user != null && !currentUser.isTwoStepVerificationContact(user.getId())) {
                                this.users.add(user);
                            }
                        }

                        // As in appendUsers, this.users holds this page only.
                        allUsers.addAll(this.users);

                        if (!updateList) { contactAdapter.notifyDataSetChanged(); }

                    } catch (JSONException e) {
                        Logger.error(LOG_TAG, e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Callback of AsyncJsonParser for load-more pages. Passing updateList true means neither
     * parser notifies the adapter from this path.
     */
    @Override
    public void onJsonParsed(JSONArray jsonArray) {

        // Search is complete, update list: search pages are flat lists of users
        if (AppUtils.isStringValid(searchQuery)) {
            appendUsers(jsonArray, true);
        } else {
            parseUserLists(jsonArray, true);
        }
    }

    @Override
    public void onRealmAvailable(@NonNull Realm realm) {

        // Not in use
    }
}
