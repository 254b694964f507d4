/*
 * Shows a paged, pull-to-refresh list of users fetched over the app's socket connection, with a
 * toolbar picture, a title and a search box. A request is built by MessageBuilder.getInnerCircle
 * from the current user's id, the title and a page counter, and is sent through SocketManager.
 * Replies with request code 1200 are unpacked into HLUserGeneric items held in the users list,
 * which the ContactAdapter shares. Resume, swipe-refresh and end-of-scroll all call requestUsers:
 * the first two reset to page 1, while load-more replies are parsed through AsyncJsonParser and
 * return via onJsonParsed. Typing a search or tapping a user hands off to the hosting activity as
 * a ProfileActionHandler.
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
import java.util.List;

import app.adapters.ContactAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.base.PageCallbacks;
import rs.fensaria.highlanders_app.models.HLUserGeneric;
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
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;

import us.highlanders.app.R;

/**
 * The fragment is its own listener for clicks, socket replies, background parsing, search text and
 * list selection, and exposes its paging state through getPageIndex, getResultCount,
 * isLoadingMore, resetLoadingMore and getAdapter.
 */
public class ProfileListFragment extends BaseFragment implements View.OnClickListener, ServerMessageListener,
        ServerResponseListener, AsyncJsonParser.ContactListTaskListener, SearchHelper.SearchTextListener,
        ContactAdapter.ItemClickListener {

    public static final String TAG = ProfileListFragment.class.getCanonicalName();

    private String title;
    private String circleId;
    private String circleName;
    private String pictureUrl;

    // views
    private SwipeRefreshLayout swipeRefresh;
    private ImageView profilePicture;
    private TextView titleView;
    private EditText searchField;
    private TextView noResultView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ContactAdapter adapter;

    /**
     * Holds the last page requested, starting at 1; 0 means a reset is pending, and parseUsers
     * treats page 1 as a fresh list.
     */
    private int pageNumber = 0;
    private SearchHelper searchHelper;
    /**
     * Set by the scroll listener and cleared only in resetLoadingMore; while true, replies take
     * the background parsing path.
     */
    private boolean loadingMore;
    /**
     * Size of the last page's users array, reported by getResultCount.
     */
    private int userCount;
    private String searchText;

    /**
     * Re-armed on every resume and cleared after the search screen is opened, so typing opens it
     * at most once per resume.
     */
    private boolean searchPending;
    /**
     * The adapter is built on this same list, so parseUsers clears and fills it in place rather
     * than assigning a new one.
     */
    private List<Object> users = new ArrayList<>();

    public static ProfileListFragment newInstance(String title, String circleId, String circleName,
                                                  String pictureUrl) {
        // The four values go under keys extra_param_1 to extra_param_4, which readArguments reads
        // back in the same order.
        Bundle args = new Bundle();
        args.putString("extra_param_1", title);
        args.putString("extra_param_2", circleId);
        args.putString("extra_param_3", circleName);
        args.putString("extra_param_4", pictureUrl);

        ProfileListFragment fragment = new ProfileListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each call advances pageNumber before building the request, so the first request after a
     * reset to 0 asks for page 1, and getPageIndex() then reports 0.
     */
    private void requestUsers() {
        Object[] message = null;
        try {
            message = MessageBuilder.getInnerCircle(currentUser.getId(), title, ++pageNumber);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // SocketManager needs a BaseActivity, so with any other host nothing is sent, although
        // pageNumber has already advanced.
        if (getActivity() instanceof BaseActivity) {
            SocketManager
                    .getInstance((HLApp) getActivity().getApplication())
                    .sendMessage(this, (BaseActivity) getActivity(), message);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the soft keyboard opened for the search field when the fragment leaves the
        // foreground.
        AppUtils.hideKeyboard(searchField);
    }

    @Override
    public void onResume() {
        super.onResume();

        // sent analytics screen
        AnalyticsTracker.trackScreen(getContext(), "ViewMoreCircle");

        // Every resume reloads the list from page 1, and typing may open the search again.
        pageNumber = 0;
        requestUsers();
        updateViews();
        // Set after updateViews writes searchText back into the field, so that write sees
        // searchPending as it was left before.
        searchPending = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A receiver listening to this fragment is set up again on every start.
        initServerReceiver();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init helpers
        searchHelper = new SearchHelper(this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so the adapter does not exist yet when setupViews runs, which
        // is why updateViews attaches it.
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        adapter = new ContactAdapter(users, this);
        // Compact mode is chosen for every row of this list.
        adapter.setCompact(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_generic_list, container, false);
        // Nothing is saved, so the creation arguments are read. Keys missing from them leave
        // their fields unchanged.
        Bundle bundle = getArguments();
        readArguments(bundle);

        setupViews(rootView);

        return rootView;
    }

    @Override
    public void onClick(View view) {
        // Only the back arrow is handled; it acts as the system back press when the fragment is
        // attached.
        if (view.getId() == R.id.back_arrow) {
            if (getActivity() != null)
                getActivity().onBackPressed();
        }
    }

    protected void setupViews(View rootView) {

        // init views and set their values
        View toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.findViewById(R.id.back_arrow).setOnClickListener(this);
        profilePicture = toolbar.findViewById(R.id.profile_picture);
        titleView = toolbar.findViewById(R.id.toolbar_title);

        swipeRefresh = AppUtils.setupSwipeRefresh(rootView, new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting to 0 makes requestUsers ask for page 1, and the reply then clears the
                // list before refilling it.
                pageNumber = 0;

                // update data immediately
                AppUtils.setRefreshing(swipeRefresh, true);
                requestUsers();
            }
        });

        View searchBox = rootView.findViewById(R.id.search_box);
        searchField = searchBox.findViewById(R.id.search_field);
        searchField.setHint(R.string.profile_search_box_hint);
        // Normally built in onCreate; this guard covers a helper that is still null here.
        if (searchHelper == null)
            searchHelper = new SearchHelper(this);
        searchHelper.configureViews(searchBox, searchField);
        // Restores text typed before the view was rebuilt.
        searchField.setText(searchText);

        noResultView = rootView.findViewById(R.id.no_result);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.generic_rv);
        recyclerView.addOnScrollListener(new LoadMoreScrollListener() {
            @Override
            public void onLoadMore() {
                // Set before the request, so its reply goes through AsyncJsonParser rather than
                // straight to parseUsers.
                loadingMore = true;
                requestUsers();
            }
        });
    }

    protected void readArguments(Bundle bundle) {
        // Only keys present in the bundle overwrite a field, so a null bundle leaves all four as
        // they were.
        if (bundle != null) {
            if (bundle.containsKey("extra_param_1"))
                title = bundle.getString("extra_param_1");
            if (bundle.containsKey("extra_param_2"))
                circleId = bundle.getString("extra_param_2");
            if (bundle.containsKey("extra_param_3"))
                circleName = bundle.getString("extra_param_3");
            if (bundle.containsKey("extra_param_4"))
                pictureUrl = bundle.getString("extra_param_4");
        }
    }

    protected void updateViews() {
        // set profile image
        if (AppUtils.isValidUrl(pictureUrl))
            ImageLoader.loadImage(getContext(), pictureUrl, profilePicture);

        // set text
        titleView.setText(title);

        // The layout manager and adapter are attached on resume, not in setupViews, so the list is
        // not bound until onResume runs.
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        searchField.setText(searchText);
    }

    protected void initServerReceiver() {
        // create receiver if necessary
        if (serverMessageReceiver == null)
            serverMessageReceiver = new ServerMessageReceiver();

        // set its listener
        serverMessageReceiver = new ServerMessageReceiver();
        serverMessageReceiver.setListener(this);
    }

    @Override
    public PageCallbacks getPageCallbacks() {
        // pageCallbacks comes from BaseFragment and supplies the alerts shown on errors.
        return pageCallbacks;
    }

    @Override
    public void onServerResponse(int requestCode, JSONArray data) {
        super.onServerResponse(requestCode, data);

        // The spinner stops for every reply, before the request code is checked.
        AppUtils.setRefreshing(swipeRefresh, false);

        switch (requestCode) {

            case 1200:
                if (loadingMore) {
                    // Here userCount first gets the outer array's length, for example 1, and
                    // parseUsers later replaces it with the users count of that page.
                    userCount = data != null ? data.length() : 0;
                    // Parsing runs in the background, and its result arrives through onJsonParsed.
                    new AsyncJsonParser(this, AsyncJsonParser.ContactListType.INNER_CIRCLE)
                            .execute(data);
                }
                else
                    parseUsers(data, false);
                break;
        }
    }

    @Override
    public void onServerError(int requestCode, int errorCode) {
        super.onServerError(requestCode, errorCode);

        AppUtils.setRefreshing(swipeRefresh, false);
        if (requestCode == 1200) {
            // Any error on the list request shows the generic list alert, whatever the error code.
            pageCallbacks.showAlert(R.string.error_generic_list);
        }
    }

    /**
     * Expects data[0].lists[0].users[]. For example, page 1 with 3 users clears the list and adds
     * 3, while a later page with no users returns and keeps what is shown.
     */
    private void parseUsers(JSONArray data, boolean async) {
        // An empty or missing reply hides the list and shows an alert on any page, including
        // load-more pages.
        if (data == null || data.length() == 0) {
            recyclerView.setVisibility(View.GONE);
            noResultView.setVisibility(View.VISIBLE);
            pageCallbacks.showAlert(R.string.error_generic_update);
            return;
        }

        // A reply without an object at index 0, or without a non-empty lists entry, is ignored
        // with no change to the views.
        JSONObject json = data.optJSONObject(0);
        if (json == null)
            return;

        JSONArray array = json.optJSONArray("lists");
        if (array != null && array.length() > 0) {
            JSONObject listsJson = array.optJSONObject(0);
            if (listsJson != null && listsJson.length() > 0) {

                JSONArray usersArr = listsJson.optJSONArray("users");
                boolean hasUsers = usersArr != null && usersArr.length() > 0;
                userCount = hasUsers ? usersArr.length() : 0;
                if (pageNumber == 1) {
                    // An empty first page hides the list and shows the no-result view without
                    // touching the existing items.
                    if (!hasUsers) {
                        recyclerView.setVisibility(View.GONE);
                        noResultView.setVisibility(View.VISIBLE);
                        return;
                    }
                    if (users == null)
                        users = new ArrayList<>();
                    else
                        users.clear();
                }
                else if (!hasUsers)
                    return;

                recyclerView.setVisibility(View.VISIBLE);
                noResultView.setVisibility(View.GONE);
                try {
                    for (int i = 0; i < usersArr.length(); i++) {
                        JSONObject userObj = usersArr.getJSONObject(i);
                        HLUserGeneric user = new HLUserGeneric().deserializeToClass(userObj);
                        // Entries that deserialize to null are skipped, so the list can hold fewer
                        // items than userCount.
                        if (user != null)
                            users.add(user);
                    }

                    // On the background path the adapter is not notified here.
                    if (!async)
                        adapter.notifyDataSetChanged();
                } catch (JSONException ex) {
                    Logger.error(TAG, ex.getMessage(), ex);
                }
            }
        }
    }

    @Override
    public void onJsonParsed(JSONArray data) {
        parseUsers(data, true);
    }

    @Override
    public void onSearchTextChanged(String query) {
        this.searchText = query;

        // An empty query does nothing. A non-empty one opens the search screen if searchPending is
        // set, then clears the field each time.
        if (!searchText.isEmpty()) {
            if (searchPending) {
                // open search activity
                ((ProfileActionHandler) getActivity()).openSearch(query, SearchTypeEnum.INNER_CIRCLE, circleId, circleName, pictureUrl);
                searchPending = false;
            }
            searchField.setText("");
        }
    }

    @Override
    public void onRealmAvailable(io.realm.Realm realm) {
    }

    @Override
    public int getPageIndex() {
        // Converts to a zero-based index: page 1 gives 0, and before any request it gives -1.
        return pageNumber - 1;
    }

    @Override
    public int getResultCount() {
        return userCount;
    }

    @Override
    public void onRequestFailed(int requestId) {
        // Unlike onServerError, a failed request only stops the spinner and shows no alert.
        AppUtils.setRefreshing(swipeRefresh, false);
    }

    @Override
    public void onSelected(Object data) {
        // Only HLUserGeneric rows react; they open the relation screen as NOT_FRIEND using the
        // user's id.
        if (data instanceof HLUserGeneric) {
            ((ProfileActionHandler) getActivity()).openRelation(ProfileNavigation.RelationType.NOT_FRIEND, ((HLUserGeneric) data).getId());
        }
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
    public RecyclerView.Adapter getAdapter() {
        // Null until onActivityCreated has run.
        return adapter;
    }
}
