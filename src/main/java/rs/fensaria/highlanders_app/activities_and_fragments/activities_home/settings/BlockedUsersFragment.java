package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Predicate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.adapters.BlockedUsersAdapter;
import app.adapters.ShareCallback;

import org.json.JSONArray;
import org.json.JSONException;

import rs.fensaria.highlanders_app.base.BackPressListener;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.models.HLUserGeneric;
import rs.fensaria.highlanders_app.models.enums.SearchTypeEnum;
import rs.fensaria.highlanders_app.models.enums.UnBlockUserEnum;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.DialogUtils;
import rs.fensaria.highlanders_app.utility.Logger;
import rs.fensaria.highlanders_app.utility.image.SearchHelper;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;

import com.afollestad.materialdialogs.MaterialDialog;

import us.highlanders.app.R;

/**
 * Provides a UI for managing blocked users
 */
public class BlockedUsersFragment extends BaseFragment
        implements View.OnClickListener, ServerMessageListener, ServerResponseListener,
        SearchHelper.SearchTextListener, BackPressListener, ShareCallback {

    /*
     *  ********************************************************************************************
     *  CONSTANTS SECTION
     *  ********************************************************************************************
     */
    public static final String TAG = BlockedUsersFragment.class.getCanonicalName();

    /*
     *  ********************************************************************************************
     *  INSTANCE VAR SECTION
     *  ********************************************************************************************
     */
    /** Refresh layout needed to retrieve data */
    private SwipeRefreshLayout refreshLayout;

    /** View to be displayed if user has no blocked users */
    private TextView noResultView;

    /** Recycler view to show blocked users list */
    private RecyclerView recyclerView;

    /** Manages layout for the list inside this fragment */
    private LinearLayoutManager layoutManager;

    /** Allows searching for a user by name */
    private EditText searchField;

    /** This fragment's adapter */
    private BlockedUsersAdapter adapter;

    /** Stores all locally available blocked users that have not been filtered yet */
    private List<HLUserGeneric> allUsers = new ArrayList<>();

    /** Stores all locally available blocked users that have been filtered */
    private List<HLUserGeneric> filteredUsers = new ArrayList<>();

    /** Application main search behavior */
    private SearchHelper searchHelper;

    /** Keeps track of current search text */
    private String searchQuery;

    /** Current search type */
    private SearchTypeEnum searchType;

    /** Identifier of the user whose block/unblock request is pending */
    private String pendingUserId;

    /** Current results page to load */
    private int page = 1;

    /**
     * This map is not read or written anywhere in this class.
     */
    private ConcurrentHashMap<Integer, Boolean> pendingRequests = new ConcurrentHashMap<>();

    /** Dialog to perform user unblock */
    private MaterialDialog dialog;

    /*
     *  ********************************************************************************************
     *  CONSTRUCTOR SECTION
     *  ********************************************************************************************
     */
    /**
     * Returns instance of this fragment
     *
     * @return  The fragment to display
     */
    public static BlockedUsersFragment newInstance(final SearchTypeEnum type) {
        final Bundle bundle = new Bundle();
        bundle.putSerializable("extra_param_1", type);
        final BlockedUsersFragment fragment = new BlockedUsersFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /*
     *  ********************************************************************************************
     *  INTERFACE METHODS SECTION
     *  ********************************************************************************************
     */

    /*
     *  OnClickListener Interface
     */
    @Override
    public void onClick(final View view) {

        final int id = view.getId();
        switch(id) {

            default:
                break;
        }
    }

    /*
     *  ServerMessageListener Interface
     */
    @Override
    public void onServerResponse(int code, JSONArray result) {
        super.onServerResponse(code, result);

        // stop refreshing
        AppUtils.setRefreshing(refreshLayout, false);

        if(result == null)
            return;

        // The returned length is discarded, so this call has no effect.
        result.length();

        // check servers response
        switch(code) {

            // list of blocked users and search results
            case 1813:
            // Both the list response and the search response come back as a user array and share
            // one path with no flag set, so the adapter gets notified.
            case 4000:
                populateUsers(result, false);
                break;

            // block/unblock user
            case 1812:
                // The log text says "blocked", but this screen only ever sends unblock requests.
                Logger.log(TAG, "User " + pendingUserId + " correctly blocked");
                // Dialog is assumed to be non-null here; the unblock request is sent only from the
                // dialog's confirm button, which sets this field first.
                dialog.dismiss();

                // load refreshed set of users
                loadUsers(null, null);
                break;

            default:
                break;
        }
    }

    /*
     *  ServerResponseListener Interface
     */
    @Override
    public void onServerError(int action, int error) {
        super.onServerError(action, error);

        // stop refreshing
        AppUtils.setRefreshing(refreshLayout, false);

        switch(action) {

            // block/unblock user
            case 1812:
                pageCallbacks.showGenericError();
                break;

            // list of blocked users and search results
            case 1813:
            case 4000:
                pageCallbacks.showAlert(R.string.error_generic_list);
                break;

            default:
                break;
        }
    }

    @Override
    public void onRequestFailed(int code) {

        // Disconnected: stop refreshing
        AppUtils.setRefreshing(refreshLayout, false);
    }

    /*
     *  SearchHelper.SearchTextListener Interface
     */
    @Override
    public void onSearchTextChanged(final String query) {
        // The query is saved even when there is nothing to filter, so it is restored and drives
        // the "no search result" text.
        searchQuery = query;
        // Search local data
        if(allUsers != null && !allUsers.isEmpty()) {

            filteredUsers.clear();
            filteredUsers.addAll(Stream.of(allUsers)
                    .filter(new Predicate<HLUserGeneric>() {

                        @Override
                        public boolean test(HLUserGeneric user) {
                            // The match is a case-insensitive substring test on the name. For
                            // example, "ann" matches "Joanne". A null name would throw here.
                            return user.getCompleteName().toLowerCase().contains(query.toLowerCase());
                        }
                    }).collect(Collectors.toList()));
            adapter.notifyDataSetChanged();
        }
    }

    /*
     *  BackPressListener Interface
     */
    @Override
    public void onBackPressed() {}

    /*
     *  ShareCallback Interface
     */
    @Override
    public void onSelected(Object object) {

        // Other selected objects are ignored. The dialog field is overwritten on each selection,
        // so only the latest dialog can be dismissed by the server response.
        if(object instanceof HLUserGeneric) {

            dialog = DialogUtils.createDialog(getContext(), R.layout.custom_dialog_block_unblock_user);
            if(dialog != null) {

                final View root = dialog.getCustomView();
                if(root != null) {
                    ((TextView)root.findViewById(R.id.dialog_message))
                            .setText(getString(R.string.dialog_block_unblock_message_u,
                                    new Object[]{((HLUserGeneric)object).getCompleteName()}));
                    ((TextView)root.findViewById(R.id.dialog_title))
                            .setText(R.string.dialog_block_unblock_title_u);

                    // Confirm
                    DialogUtils.setDialogButton((TextView)root.findViewById(R.id.button_positive), R.string.action_unblock,
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // handle user unblock operation
                                    pendingUserId = ((HLUserGeneric)object).getId();
                                    // The confirm button does not close the dialog; it closes only
                                    // when the server acknowledges the action with code 1812.
                                    loadUsers(pendingUserId, UnBlockUserEnum.UNBLOCK);
                                }
                    });

                    // Cancel
                    root.findViewById(R.id.button_negative).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                }

                // show dialog
                dialog.show();
            }
        }
    }

    @Override
    public void onSelectedWithView(Object object, View view) {

    }

    /*
     *  ********************************************************************************************
     *  LIFECYCLE METHODS SECTION
     *  ********************************************************************************************
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // build adapter
        layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        // The adapter holds the filteredUsers list itself, so later updates mutate that list in
        // place instead of replacing it.
        adapter = new BlockedUsersAdapter(filteredUsers, this);
        // Stable ids need the adapter to return a distinct id for each user.
        adapter.setHasStableIds(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // inflate layout
        final View root = inflater.inflate(R.layout.fragment_settings_blocked_users, container, false);
        // get passed parameters
        restoreState(savedInstanceState == null ? getArguments() : savedInstanceState);

        // setup screen UI
        setupViews(root);

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Made before the views exist; setupViews then gives it the search views.
        searchHelper = new SearchHelper(this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        AppUtils.hideKeyboard(searchField);
    }

    @Override
    public void onResume() {
        super.onResume();

        // analytics
        AnalyticsTracker.trackScreen(getContext(), "BlockedUsers");

        // populate data
        loadUsers(null, null);
        // This runs on every resume and re-sets the search text from searchQuery.
        updateViews();
    }

    @Override
    public void onStart() {
        super.onStart();

        // put message receiver
        registerMessageReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys match the ones restoreState reads, so a saved state replaces the arguments
        // bundle on recreation.
        outState.putSerializable("extra_param_1", searchType);
        outState.putString("extra_param_2", searchQuery);
    }

    /**
     * Registers this instance to receive the server's responses
     */
    protected void registerMessageReceiver() {

        // register current instance to callback manager
        if(serverMessageReceiver == null)
            serverMessageReceiver = new ServerMessageReceiver();
        serverMessageReceiver.setListener(this);
    }

    /**
     * Performs all initialization operations linked to UI
     */
    protected void updateViews() {

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // set search values
        searchField.setText(searchQuery);
        searchField.setHint(R.string.search_by_name);
    }

    /**
     * Retrieves passed initialization parameters
     * @param savedInstanceState    Object containing the saved instance state
     */
    protected void restoreState(Bundle savedInstanceState) {

        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("extra_param_1"))
                searchType = (SearchTypeEnum)savedInstanceState.getSerializable("extra_param_1");
            if(savedInstanceState.containsKey("extra_param_2"))
                searchQuery = savedInstanceState.getString("extra_param_2");
        }
    }

    /* **********************************************************************************************
     * OTHERS
     * ********************************************************************************************** */
    /**
     * Binds the views of this fragment
     *
     * @param root  The root view to display for this fragment
     */
    protected void setupViews(final View root) {

        // manage search field
        final View searchBox = root.findViewById(R.id.search_box);
        searchField = (EditText)searchBox.findViewById(R.id.search_field);

        // setup handling
        if(searchHelper == null)
            searchHelper = new SearchHelper(this);
        // The helper is created here only if missing, because onCreateView runs before
        // onActivityCreated.
        searchHelper.configureViews(searchBox, searchField);

        // populate search field with passed query
        searchField.setText(searchQuery);

        // get refresh layout
        refreshLayout = AppUtils.setupSwipeRefresh(root, new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                AppUtils.setRefreshing(refreshLayout, true);
                // do reload content
                loadUsers(null, null);
            }
        });

        // shown when there are no results
        noResultView = (TextView)root.findViewById(R.id.no_result);

        // list of blocked users
        recyclerView = (RecyclerView)root.findViewById(R.id.generic_rv);
    }

    /**
     * Triggers users list loading, or the block/unblock of a user if an action is passed
     *
     * @param userId    Identifier for user to unblock
     * @param action    Block/unblock action, or null to load the list
     */
    private void loadUsers(final String userId, final UnBlockUserEnum action) {

        // If building the message fails, params stays null and is still passed on to sendMessage.
        Object[] params = null;
        try {
            params = action == null ?
                    MessageBuilder.getBlockedUsers(currentUser.getUserId()) :
                    MessageBuilder.blockUnblockUser(currentUser.getUserId(), userId, action);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Nothing is sent when the fragment is detached or its host is not a BaseActivity; a
        // refresh spinner started by a swipe then keeps spinning.
        if(getActivity() instanceof BaseActivity) {

            SocketManager.getInstance((HLApp)getActivity().getApplication())
                    .sendMessage(BlockedUsersFragment.this,
                            (BaseActivity)getActivity(), params);
        }
    }

    /**
     * Inflates received data into in memory available users and updates UI accordingly
     *
     * @param result        Array of the found users
     * @param skipNotify    If true, the adapter is not notified of the changes
     */
    private void populateUsers(JSONArray result, final boolean skipNotify) {

        // first page without results
        if(page == 1 && (result == null || result.length() == 0)) {

            // With an empty first page the lists are not cleared, so the old users stay in memory
            // while only the empty-state view is shown.
            recyclerView.setVisibility(View.GONE);
            noResultView.setText(AppUtils.isStringValid(searchQuery) ? R.string.no_search_result :
                    R.string.no_blocked_users);
            noResultView.setVisibility(View.VISIBLE);
            // The empty-state text depends on whether a search query is set.
            return;
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noResultView.setVisibility(View.GONE);
        }

        if(page == 1) {
            if(allUsers == null)
                allUsers = new ArrayList<>();
            else
                allUsers.clear();
            if(filteredUsers == null)
                filteredUsers = new ArrayList<>();
            else
                filteredUsers.clear();
        }

        try {

            // build users
            HLUserGeneric user;
            // A null result cannot reach this loop: the empty-page branch above returns whenever
            // page is 1, and page is never changed.
            for(int i = 0; i < result.length(); i++) {

                user = new HLUserGeneric().deserializeToClass(result.getJSONObject(i));
                allUsers.add(user);
                // The same user object goes into both lists, so the filtered view starts out
                // showing the complete list.
                filteredUsers.add(user);
            }

            // a search query in effect filters the reloaded list again
            if(AppUtils.isStringValid(searchQuery))
                onSearchTextChanged(searchQuery);

            // update list
            if(!skipNotify)
                adapter.notifyDataSetChanged();

        } catch(JSONException e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }
}
