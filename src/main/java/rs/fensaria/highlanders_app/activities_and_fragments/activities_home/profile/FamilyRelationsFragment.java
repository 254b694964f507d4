package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.annimon.stream.Collectors;

import java.util.ArrayList;
import java.util.List;

import app.adapters.CircleMemberAdapter;
import app.adapters.ShareCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.fensaria.highlanders_app.base.BackPressListener;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.base.PageCallbacks;
import rs.fensaria.highlanders_app.models.GenericUserFamilyRels;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.AsyncJsonParser;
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
 * Shows the family relations of the current user, with a search box to filter them.
 */

public class FamilyRelationsFragment extends BaseFragment implements View.OnClickListener,
        ServerMessageListener,
        ServerResponseListener,
        ShareCallback,
        SearchHelper.SearchTextListener,
        AsyncJsonParser.ContactListTaskListener {

    /**
     * Tag used to identify this fragment
     */
    public static final String TAG = FamilyRelationsFragment.class.getCanonicalName();
    /**
     * Collection of relations of the current user
     */
    private List<GenericUserFamilyRels> relations = new ArrayList<>();
    /**
     * The filtered list for current relations collection
     */
    private List<GenericUserFamilyRels> filteredRelations = new ArrayList<>();
    // fields used for feed data management
    private int page = 1; // keep track of page count
    // fields used for view management
    private View searchBox;
    private EditText searchField;
    private RecyclerView listView;
    private TextView emptyView;
    private TextView titleView;
    /**
     * Will be true if load more is pending
     */
    private boolean needsReload = false;
    /**
     * The current search query
     */
    private String searchQuery;
    private LinearLayoutManager layoutManager;
    private CircleMemberAdapter adapter;
    private SearchHelper searchHelper;
    private int totalCount;
    private SwipeRefreshLayout swipeRefresh;
    private ImageView avatarView;

    private void requestRelations() {

        Object[] data = null;

        try {

            // Every request resets to page 1, so the next response clears both lists before
            // filling them.
            page = 1;

            // On a JSON error data stays null and is still sent.
            data = MessageBuilder.buildFamilyRelationsRequest(currentUser.getUserId());

        }
        catch(JSONException e) {

            e.printStackTrace();
        }

        // The message is sent only while the fragment is attached to a BaseActivity; otherwise the
        // request is dropped silently.
        if(getActivity()!= null && getActivity() instanceof BaseActivity) {

            SocketManager.getInstance((HLApp)getActivity().getApplication())
                    .sendMessage(this, (BaseActivity)getActivity(), data);
        }
    }

    public static FamilyRelationsFragment newInstance() {
        Bundle args = new Bundle();
        FamilyRelationsFragment fragment = new FamilyRelationsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onPause() {

        super.onPause();

        AppUtils.hideKeyboard(searchField);
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsTracker.trackScreen(getContext(), "FamilyRelationshipUserSelector");

        // Relations are asked for again on every resume, and the views are bound before the reply
        // arrives.
        requestRelations();
        bindViews();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The receiver is created once and its listener is set on every start.
        registerMessageReceiver();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The profile activity's back listener is cleared so back presses are not routed to an
        // earlier fragment.
        if(getActivity()  instanceof ProfileActivity)
            ((ProfileActivity)getActivity()).setBackPressListener((BackPressListener) null);

        // Create adapter and layout manager only while the activity is valid
        if(AppUtils.isContextValid(getActivity())) {

            adapter = new CircleMemberAdapter(filteredRelations, this);
            adapter.setHasStableIds(true);

            layoutManager = new LinearLayoutManager(getActivity(),
                                                    LinearLayoutManager.VERTICAL,
                                                    false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        searchHelper = new SearchHelper(this);
    }

    @Override
    public void onRequestFailed(int requestCode) {
        AppUtils.setRefreshing(swipeRefresh, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Registering to server messages broadcast manager
     */
    protected void registerMessageReceiver() {

        if(serverMessageReceiver == null)
            serverMessageReceiver = new ServerMessageReceiver();

        serverMessageReceiver.setListener(this);
    }

    /**
     * Should be called when view has been inflated and needs binding
     */
    protected void bindViews() {

        titleView.setText(R.string.title_family_relations);

        ImageLoader.loadAvatar(
                getContext(),
                currentUser.getUserAvatarURL(),
                avatarView);

        searchBox.setVisibility(View.VISIBLE);
        listView.setAdapter(adapter);
        listView.setLayoutManager(layoutManager);

        searchField.setText(searchQuery);
        searchField.setHint(R.string.profile_search_box_hint);
    }

    @Override
    public int getPageIndex() {
        // Pages count from 1, so the offset for page 1 is 0.
        return page - 1;
    }

    @Override
    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    @Override
    public int getResultCount() {
        return totalCount;
    }

    @Override
    public void onClick(View v) {

        // check for parent and if parent is in valid state
        int id = v.getId();

        if(id == R.id.back_arrow && AppUtils.isContextValid(getActivity()))
            getActivity().onBackPressed();
    }

    /**
     * Called on load more finished
     */
    @Override
    public void resetLoadingMore() {

        needsReload = false;
    }

    /**
     * Will return whether there is an operation of load pending
     */
    @Override
    public boolean isLoadingMore() {
        return needsReload;
    }

    /**
     * Creates the view of this fragment
     *
     * @param inflater           The LayoutInflater used to inflate the view
     * @param container          The parent view of the fragment's UI
     * @param savedInstanceState The previously saved state, if any
     * @return The view for the fragment's UI
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Saved state is preferred over the arguments when restoring.
        onLoadState(savedInstanceState == null ? getArguments() : savedInstanceState);

        View root = inflater.inflate(R.layout.fragment_profile_family_step_1, container, false);
        setupViews(root);

        return root;
    }

    /**
     * Filters the relations by complete name with the given query
     *
     * @param query The search text
     */
    @Override
    public void onSearchTextChanged(String query) {

        searchQuery = query;

        // With no relations loaded the query is only stored, and the list is not filtered.
        if (relations != null && !relations.isEmpty()) {

            filteredRelations.clear();
            filteredRelations.addAll(com.annimon.stream.Stream.of(relations).filter(new com.annimon.stream.function.Predicate<GenericUserFamilyRels>() {
                @Override
                public boolean test(GenericUserFamilyRels rels) {
                    // The match ignores case and is a substring match; an empty query keeps every
                    // relation.
                    return rels.getCompleteName().toLowerCase().contains(query.toLowerCase());
                }
            }).collect(Collectors.toList()));

            // The list is shown first and swapped for the empty text only when nothing matches.
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            if (filteredRelations.isEmpty()) {
                listView.setVisibility(View.GONE);
                emptyView.setText(R.string.no_search_result);
                emptyView.setVisibility(View.VISIBLE);
            }

            // The adapter is notified in every case, since the filtered list was rebuilt in place.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Finds the views and sets up toolbar, pull to refresh and search box
     *
     * @param root The view that has been created for this fragment
     */
    protected void setupViews(View root) {

        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        avatarView = (ImageView) toolbar.findViewById(R.id.profile_picture);
        toolbar.findViewById(R.id.back_arrow).setOnClickListener(this);

        listView = (RecyclerView) root.findViewById(R.id.generic_rv);

        // Pulling to refresh shows the spinner and sends a fresh page 1 request; it is stopped in
        // onServerResponse or onServerError.
        swipeRefresh = AppUtils.setupSwipeRefresh(root, new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                AppUtils.setRefreshing(FamilyRelationsFragment.this.swipeRefresh, true);
                FamilyRelationsFragment.this.requestRelations();
            }
        });

        searchBox = root.findViewById(R.id.search_box);
        searchField = (EditText) searchBox.findViewById(R.id.search_field);
        searchField.setHint(R.string.profile_search_box_hint);

        // The helper may already exist from creation; it is made here only if missing.
        if (searchHelper == null)
            searchHelper = new SearchHelper(this);

        searchHelper.configureViews(searchBox, searchField);
        // Restores the last query into the recreated search field.
        searchField.setText(searchQuery);

        emptyView = (TextView) root.findViewById(R.id.no_result);
    }

    @Override
    public void onSelected(Object data) {

        if(data instanceof GenericUserFamilyRels)
            ((ProfileActionHandler) getActivity()).openFamilyRelations((GenericUserFamilyRels) data);
    }

    /**
     * Server response for this fragment; relations are shown when they arrive
     *
     * @param status The general response status
     * @param array  The array of JSONObjects returned by the server
     */
    @Override
    public void onServerResponse(int status, JSONArray array) {
        super.onServerResponse(status, array);

        // The spinner stops on any response, not only on the relations one.
        AppUtils.setRefreshing(swipeRefresh, false);

        // Only status 1417 carries relations; other statuses are ignored here.
        if(status == 1417)
            populateRelations(array, false);
    }

    /**
     * Server error for this fragment; stops the refresh and shows a generic error
     *
     * @param code The general response status
     * @param sign The error code
     */
    @Override
    public void onServerError(int code, int sign) {
        super.onServerError(code, sign);

        AppUtils.setRefreshing(swipeRefresh, false);

        pageCallbacks.showAlert(R.string.error_generic_list);

    }

    /**
     * Fills the relations lists from the given array, or shows the empty text
     * @param relations array of JSONObjects
     * @param parsingTask will be true if this is executed in our parsing task
     */
    private void populateRelations(JSONArray relations, boolean parsingTask) {

        // A null or empty array shows the empty text and leaves the old lists as they were.
        if(relations == null || relations.length() == 0) {

            listView.setVisibility(View.GONE);
            emptyView.setText(R.string.no_member_in_circle);
            emptyView.setVisibility(View.VISIBLE);

            return;
        }

        // clear all the lists
        if(page == 1) {

            if(this.relations == null)
                this.relations = new ArrayList<>();

            else this.relations.clear();

            if(this.filteredRelations == null)
                this.filteredRelations = new ArrayList<>();

            else this.filteredRelations.clear();
        }

        listView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

        try {

            JSONObject object;

            GenericUserFamilyRels relation;

            for(int i = 0; i < relations.length(); i++) {

                object = relations.getJSONObject(i);

                relation = new GenericUserFamilyRels().deserializeComplete(object);

                // Entries that fail to deserialize are skipped and do not stop the loop.
                if(relation != null) this.relations.add(relation);
            }

            // The filtered list is reset to all relations, or to those a search query in effect
            // matches.
            if (AppUtils.isStringValid(searchQuery)) onSearchTextChanged(searchQuery);
            else filteredRelations.addAll(this.relations);

            // The adapter is not notified when called from the parsing task.
            if (!parsingTask) adapter.notifyDataSetChanged();

        } catch(JSONException e) {

            // A bad entry ends the loop, and relations added before it are kept but not copied to
            // the filtered list.
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    /**
     * Receives the relations from the parsing task; the adapter is not notified here
     */
    @Override
    public void onJsonParsed(JSONArray data) {

        populateRelations(data, true);
    }

    @Override
    public void onRealmAvailable(io.realm.Realm realm) {

    }

    @Override
    public void onSelectedWithView(Object data, View view) {

    }

    /**
     * Hook for restoring state from the given bundle
     */
    protected void onLoadState(Bundle savedInstanceState) {

        /** To be overriden when needed */
    }

    @Override
    public PageCallbacks getPageCallbacks() {
        return null;
    }

}
