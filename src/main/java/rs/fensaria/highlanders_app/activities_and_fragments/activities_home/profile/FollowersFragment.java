/*
 * Shows a paged list of the followers of the id passed at creation, fetched over the socket
 * connection and shown in a RecyclerView under a toolbar with a picture, a title and a caption.
 * Each load advances the page counter and sends a request. onServerResponse counts the returned
 * items and, for request code 1504, parses the array either here through handleFollowers or in
 * AsyncJsonParser while a load-more is running. A response for page 1 clears the followers list
 * before parsing appends to it, and the adapter reads that same list instance. The adapter and
 * layout manager come from onActivityCreated and are bound in updateView on each resume. Selecting
 * a follower opens the home screen for the current user's own id and a relation screen for anyone
 * else.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapters.FollowerAdapter;
import app.adapters.IndexedShareCallback;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.HomeActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.base.PageCallbacks;
import rs.fensaria.highlanders_app.models.HLUser;
import rs.fensaria.highlanders_app.models.HLUserGeneric;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.AsyncJsonParser;
import rs.fensaria.highlanders_app.utility.LoadMoreScrollListener;
import rs.fensaria.highlanders_app.utility.Logger;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import us.highlanders.app.R;

public class FollowersFragment extends BaseFragment implements View.OnClickListener,
        ServerMessageListener, ServerResponseListener, AsyncJsonParser
                .ContactListTaskListener, IndexedShareCallback {

    /** TAG for logging purpose. */
    public static final String TAG = FollowersFragment.class.getCanonicalName();

    // UI
    /** Picture shown in the toolbar. */
    private ImageView profilePicture;
    /** Title text view. */
    private TextView toolbarTitle;
    /** Caption text for followers list. */
    private TextView titleText;
    /** Refresh layout. */
    private SwipeRefreshLayout swipeRefresh;
    /** Layout containing the list of followers. */
    private RecyclerView followersList;
    /** The adapter for the followers list. */
    private FollowerAdapter adapter;
    /** The layout manager for the list. */
    private LinearLayoutManager layoutManager;
    /** Text view showing a negative result. */
    private TextView noResultText;
    /** Boolean flag showing if the list is loading more items. */
    private boolean loadingMore;

    // DATA
    /** The list of followers. */
    private List<HLUserGeneric> followers = new ArrayList<>();
    /** The followers map. */
    private Map<String, HLUserGeneric> followersById = new ConcurrentHashMap<>();
    /** The interest id. */
    private String userId;
    /** The interest name. */
    private String interestName;
    /** The picture shown in the toolbar. */
    private String avatarUrl;
    /** The page for the followers list. */
    private int page = 0;
    /** The followers count. */
    private int followersCount;
    /** The position to scroll to once the list is loaded. */
    private Integer scrollPosition;

    /**
     * The three values go under "extra_param_1" to "extra_param_3". restoreArguments reads back
     * exactly these keys in onCreateView, so the two methods must change together.
     */
    public static FollowersFragment newInstance(String userId, String interestName, String
            avatarUrl) {

        Bundle args = new Bundle();

        args.putString("extra_param_1", userId);
        args.putString("extra_param_2", interestName);
        args.putString("extra_param_3", avatarUrl);

        FollowersFragment fragment = new FollowersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Loads the followers.
     */
    private void loadFollowers() {

        Object message[] = null;
        try {
            // The pre-increment makes the counter the number of the page being requested. After a
            // reset to 0 the first request asks for page 1, and getPageIndex reports page - 1.
            message = MessageBuilder.getInterestFollowers(currentUser.getId(), userId, ++page);
        }
        catch(JSONException jsonException) {
            jsonException.printStackTrace();
        }

        // A request needs the hosting BaseActivity. When the fragment is detached, or hosted by
        // another kind of activity, nothing is sent, but the page counter has already moved on.
        if(getActivity() instanceof BaseActivity) {
            SocketManager.getInstance((HLApp) getActivity().getApplication()).sendMessage(this,
                    (BaseActivity) getActivity(),
                    message);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // A position chosen through onIndexSelected is only honoured by loads that finish before
        // the next pause.
        scrollPosition = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(getContext(), "InterestFollower");
        // The views are bound before the request goes out, so the response finds the adapter and
        // layout manager already attached. The list loads again from page 1.
        updateView();
        page = 0;
        loadFollowers();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The receiver is kept across starts and only its listener is reset to this fragment.
        registerMessageReceiver();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onIndexSelected(int index) {
        // parseFollowers scrolls here only if the index is below the current list size. For
        // example, index 5 is ignored while only 3 followers are loaded.
        scrollPosition = index;
    }

    protected void registerMessageReceiver() {

        if(serverMessageReceiver == null) {
            serverMessageReceiver = new ServerMessageReceiver();
        }

        serverMessageReceiver.setListener(this);
    }

    protected void updateView() {

        // With no valid URL the toolbar picture is left as the layout defines it.
        if(AppUtils.isStringValid(avatarUrl)) {
            ImageLoader.loadImage(getContext(), avatarUrl, profilePicture);
        }

        toolbarTitle.setText(getString(R.string.followers_title,
                interestName));

        noResultText.setText(R.string.no_followers_for_interest);

        // These run on every resume because updateView is called from onResume. The layout manager
        // and adapter must already exist from onActivityCreated.
        followersList.setLayoutManager(layoutManager);
        followersList.setAdapter(adapter);
    }

    protected void restoreArguments(Bundle savedInstanceState) {

        // A null bundle, or a missing key, leaves the matching field at its previous value.
        if(savedInstanceState != null) {

            if(savedInstanceState.containsKey("extra_param_1")) {
                userId = savedInstanceState.getString("extra_param_1");
            }

            if(savedInstanceState.containsKey("extra_param_2")) {
                interestName = savedInstanceState.getString("extra_param_2");
            }

            if(savedInstanceState.containsKey("extra_param_3")) {
                avatarUrl = savedInstanceState.getString("extra_param_3");
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.back_arrow:
                if(getActivity() != null) {
                    getActivity().onBackPressed();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getPageIndex() {
        // This gives a zero-based index. After the first request page is 1, so 0 is returned.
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
        // Once cleared, the next 1504 response is parsed directly in handleFollowers instead of
        // through AsyncJsonParser.
        loadingMore = false;
    }

    @Override
    public HLUser getCurrentUser() {
        return currentUser;
    }

    @Override
    public boolean isLoadingMore() {
        return loadingMore;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_interest_followers, container, false);

        // Nothing is saved, so the creation arguments are read.
        restoreArguments(getArguments());

        initViews(rootView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This is created after onCreateView and before onResume, so updateView finds both objects
        // ready to bind.
        layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        // The adapter wraps the same followers list instance. handleFollowers clears and appends
        // to it rather than replacing it, which keeps the adapter's view of the data current.
        adapter = new FollowerAdapter(followers, this);
        // Stable ids let RecyclerView keep item views matched to items across
        // notifyDataSetChanged.
        adapter.setHasStableIds(true);
    }

    protected void initViews(View rootView) {
        View toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.findViewById(R.id.back_arrow).setOnClickListener(this);
        profilePicture = toolbar.findViewById(R.id.profile_picture);
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);

        swipeRefresh = AppUtils.setupSwipeRefresh(rootView, new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                AppUtils.setRefreshing(swipeRefresh, true);
                // Resetting to 0 makes loadFollowers request page 1, so handleFollowers clears the
                // old list before the new items are added.
                page = 0;
                loadFollowers();
            }
        });

        titleText = rootView.findViewById(R.id.title);
        noResultText = rootView.findViewById(R.id.no_result);
        followersList = rootView.findViewById(R.id.followers_rv);
        followersList.addOnScrollListener(new LoadMoreScrollListener() {
            @Override
            public void onLoadMore() {
                // loadingMore is set after the request is sent. onServerResponse reads it to choose
                // between the background parser and parsing on this thread.
                loadFollowers();
                loadingMore = true;
            }
        });
    }

    @Override
    public void onRealmAvailable(io.realm.Realm realm) {}

    @Override
    public void onSelected(Object object) {
        // Objects of any other type are ignored.
        if (object instanceof HLUserGeneric) {
            HLUserGeneric user = (HLUserGeneric) object;
            String id = user.getId();
            // Only the current user's own id opens HomeActivity, with value 2 as extra, and this
            // activity is then finished. If the activity context is not valid, even the own id
            // falls to the else branch. That branch casts the host to ProfileActionHandler, so any
            // other host throws ClassCastException.
            if (id.equals(currentUser.getId()) && AppUtils.isContextValid(getActivity())) {
                Intent intent = new Intent(getActivity(), HomeActivity.class);
                intent.putExtra("extra_param_1", 2);
                startActivity(intent);
                getActivity().finish();
            } else {
                ((ProfileActionHandler) getActivity()).openRelation(ProfileNavigation.RelationType.NOT_FRIEND,
                        id);
            }

        }
    }

    @Override
    public void onSelectedWithView(Object object, View view) {}

    @Override
    public void onJsonParsed(JSONArray data) {
        // A background parse result re-enters the shared path with parsedInBackground set, so the
        // UI-side steps in handleFollowers and parseFollowers are skipped.
        handleFollowers(data, true);
    }

    @Override
    public void onServerResponse(int requestCode, JSONArray data) {
        super.onServerResponse(requestCode, data);
        AppUtils.setRefreshing(swipeRefresh, false);

        // The count is reset first, so a null or empty response reports 0 results.
        followersCount = 0;
        // A null or empty array is handled as an error. For request 1504 that shows the generic
        // list alert.
        if (data == null || data.length() == 0) {
            onServerError(requestCode, 0);
        } else {
            // Parse data
            JSONObject obj = data.optJSONObject(0);
            if (obj != null && obj.length() > 0) {
                JSONArray itObjs = obj.optJSONArray("items");
                // The count is the size of the "items" array in the first object only. For
                // example, 20 items give 20.
                followersCount = itObjs != null ? itObjs.length() : 0;
            }
            // Only request 1504 fills the list. During load-more, parsing runs in AsyncJsonParser
            // and returns through onJsonParsed with parsedInBackground set to true.
            if (requestCode == 1504) {
                // Parse data
                if (loadingMore) {
                    AsyncJsonParser parser = new AsyncJsonParser(this, AsyncJsonParser
                            .ContactListType.FOLLOWERS);
                    parser.execute(data);
                } else {
                    handleFollowers(data, false);
                }
            }
        }
    }

    @Override
    public void onServerError(int requestCode, int error) {
        super.onServerError(requestCode, error);
        AppUtils.setRefreshing(swipeRefresh, false);

        if(requestCode == 1504) {
            pageCallbacks.showAlert(R.string.error_generic_list);
        }
    }

    @Override
    public void onRequestFailed(int requestCode) {
        AppUtils.setRefreshing(swipeRefresh, false);
    }

    @Override
    public int getResultCount() {
        return followersCount;
    }

    private void handleFollowers(JSONArray data, boolean parsedInBackground) {

        // On the direct path the list is hidden and the empty text shown first. parseFollowers
        // shows the list again only if the followers list is not empty afterwards.
        if (!parsedInBackground) {
            followersList.setVisibility(View.GONE);
            noResultText.setVisibility(View.VISIBLE);
        }

        // Page 1 replaces the contents and later pages append. For example, a page 2 response with
        // 10 items on top of 20 loaded followers gives 30.
        if (page == 1) {

            if (followers == null) {
                followers = new ArrayList<>();
            } else {
                followers.clear();
            }
        }

        try {
            parseFollowers(data, parsedInBackground);
        }
        catch(JSONException jsonException) {
            Logger.error(TAG, jsonException.getMessage(), jsonException);
        }
    }

    private void parseFollowers(JSONArray data, boolean parsedInBackground) throws JSONException {

        // Only the first element is read. getJSONObject throws if it is missing or not an object,
        // and handleFollowers logs that exception.
        JSONObject obj = data.getJSONObject(0);
        if (obj != null) {
            // Keys are handled in whatever order the object yields them, so "caption" and "items"
            // can arrive in either order.
            Iterator<String> iMenus = obj.keys();
            while (iMenus.hasNext()) {
                String keyStr = iMenus.next();
                if (AppUtils.isStringValid(keyStr)) {
                    if (keyStr.equals("caption")) {
                        String captionStr = obj.getString(keyStr);
                        // The caption updates the title only on direct loads, never on the
                        // background path.
                        if (AppUtils.isStringValid(captionStr) && !parsedInBackground) {
                            titleText.setText(captionStr);
                        }
                    } else if (keyStr.equals("items")) {
                        JSONArray itemsArr = obj.optJSONArray(keyStr);
                        if (itemsArr != null && itemsArr.length() > 0) {
                            for (int j = 0; j < itemsArr.length(); j++) {

                                JSONObject it = itemsArr.optJSONObject(j);
                                HLUserGeneric userGeneric = new HLUserGeneric()
                                        .deserializeToClass(it);

                                // The map is keyed by id. A repeated id replaces its map entry but
                                // is still appended to the list a second time.
                                followersById.put(userGeneric.getId(), userGeneric);
                                followers.add(userGeneric);
                            }
                        }
                    }
                }
            }
            // On the background path the adapter is not notified here and the visibility is not
            // changed.
            if(!parsedInBackground) {
                adapter.notifyDataSetChanged();
            }

            if (!parsedInBackground && followers != null && !followers.isEmpty()) {
                followersList.setVisibility(View.VISIBLE);
                noResultText.setVisibility(View.GONE);

                // Scrolling happens after the notify, so the requested position already exists in
                // the adapter.
                if (scrollPosition != null &&
                        scrollPosition < followers.size()) {
                    followersList.scrollToPosition(scrollPosition);
                }
            }
        }
    }
}
