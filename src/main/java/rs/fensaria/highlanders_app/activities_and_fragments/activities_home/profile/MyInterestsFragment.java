/*
 * Shows the interests of the user passed at creation, with a search box that filters them by name.
 * On each resume, updateView fills both the full list and the displayed list from the HLInterests
 * cache, so something shows right away. loadMyInterests then asks the server, and a 1408 response
 * stores the result in HLInterests and refills both lists sorted. displayedInterests is the
 * instance the ContactAdapter holds, so it is cleared and refilled rather than replaced.
 * allInterests is the unfiltered source that onSearchTextChanged filters. When the user id matches
 * the current user, the follow layout and a fixed title are shown; otherwise the title carries the
 * formatted name.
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

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Predicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.adapters.ContactAdapter;

import org.json.JSONArray;
import org.json.JSONException;

import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.models.HLInterests;
import rs.fensaria.highlanders_app.models.Interest;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.Logger;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;
import rs.fensaria.highlanders_app.utility.image.SearchHelper;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;
import us.highlanders.app.R;

public class MyInterestsFragment extends BaseFragment implements View.OnClickListener, ServerMessageListener,
        ServerResponseListener, SearchHelper.SearchTextListener, ContactAdapter.ItemClickListener {

    /** TAG for logging purpose. */
    public static final String TAG = MyInterestsFragment.class.getCanonicalName();

    // UI
    /** Picture shown in the toolbar. */
    private ImageView profilePicture;
    /** Title text view. */
    private TextView toolbarTitle;
    /** Refresh layout. */
    private SwipeRefreshLayout swipeRefresh;
    /** Layout containing follow and unfollow buttons. */
    private View followLayout;
    /** Text view showing a negative result. */
    private TextView noResultText;
    /** Section title above the interests list. */
    private TextView sectionTitle;
    /** Layout containing the interests. */
    private RecyclerView interestsList;
    /** The adapter for the interests list. */
    private ContactAdapter adapter;
    /** The layout manager for the interests list. */
    private LinearLayoutManager layoutManager;
    /** Search box input field. */
    private EditText searchField;

    // DATA
    /** The list of displayed interests. */
    private List<Object> displayedInterests = new ArrayList<>();
    /** The list of all followed interests. */
    private List<Interest> allInterests = new ArrayList<>();
    /** The search helper. */
    private SearchHelper searchHelper;
    /** The user id. */
    private String userId;
    /** The name shown in the toolbar title. */
    private String interestName;
    /** The picture shown in the toolbar. */
    private String avatarUrl;
    /** Flag specifying if this is the own profile or not. */
    private boolean isOwnProfile;

    /**
     * These keys start at "extra_param_2" and must match the ones restoreArguments reads.
     */
    public static MyInterestsFragment newInstance(String userId, String interestName, String
            avatarUrl) {

        Bundle args = new Bundle();

        args.putString("extra_param_2", userId);
        args.putString("extra_param_3", interestName);
        args.putString("extra_param_4", avatarUrl);

        MyInterestsFragment fragment = new MyInterestsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Passing false only empties the list; the caller then adds the fresh items itself. Passing
     * true refills it from the cache in sorted order.
     */
    private void reloadAllInterests(boolean isRefreshNeeded) {
        if (allInterests == null) {
            allInterests = new ArrayList<>();
        } else {
            allInterests.clear();
        }

        if (isRefreshNeeded) {
            allInterests.addAll(HLInterests.getInstance().getSortedInterests());
        }
    }

    /**
     * Loads my interests.
     */
    private void loadMyInterests() {

        Object message[] = null;
        try {
            // The request carries only the profile's user id. The reply is routed to
            // onServerResponse with code 1408.
            message = MessageBuilder.getUserInterests(userId);
        }
        catch(JSONException jsonException) {
            jsonException.printStackTrace();
        }

        if(getActivity() instanceof BaseActivity) {
            SocketManager.getInstance((HLApp) getActivity().getApplication()).sendMessage(this,
                    (BaseActivity) getActivity(),
                    message);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keyboard is hidden so it does not stay open over the next screen.
        AppUtils.hideKeyboard(searchField);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(getContext(), "MyInterests");
        updateView();
        loadMyInterests();
    }

    @Override
    public void onStart() {
        super.onStart();

        registerMessageReceiver();

        searchField.getText().length();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper is created before the views exist so initViews can attach it. initViews
        // creates one itself if this has not run.
        searchHelper = new SearchHelper(this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onSearchTextChanged(final String query) {
        // With nothing loaded, the search is ignored and the displayed list stays as it is.
        if (allInterests == null || allInterests.isEmpty()) {
            return;
        }

        displayedInterests.clear();
        // allInterests is sorted in place on each query, so both the filtered and the full results
        // appear in sorted order.
        Collections.sort(allInterests);
        if (!query.isEmpty()) {
            Stream<Interest> stream = Stream.of(allInterests);
            List<Interest> interests = stream.filter(new Predicate<Interest>() {

                @Override
                public boolean test(Interest interest) {
                    // The match is a case-insensitive substring test. For example, "Ski" matches
                    // "skiing" and "Jet ski".
                    return interest.getName().toLowerCase().contains(query.toLowerCase());
                }
            }).collect(Collectors.toList());

            displayedInterests.addAll(interests);
            // The section title shows the number of matches, while an empty query shows the full
            // count.
            sectionTitle.setText(getString(R.string.search_results_txt,
                    displayedInterests.size()));
        } else {
            displayedInterests.addAll(allInterests);
            sectionTitle.setText(getString(R.string.my_interests_title_rv,
                    displayedInterests.size()));
        }

        adapter.notifyDataSetChanged();

        if (displayedInterests.isEmpty()) {
            // An empty search replaces the no-result text with the search message, and it stays so
            // until the layout is recreated.
            noResultText.setText(R.string.no_search_result);
            interestsList.setVisibility(View.GONE);
            noResultText.setVisibility(View.VISIBLE);
        } else {

            interestsList.setVisibility(View.VISIBLE);
            noResultText.setVisibility(View.GONE);
        }
    }

    protected void registerMessageReceiver() {

        if(serverMessageReceiver == null) {
            serverMessageReceiver = new ServerMessageReceiver();
        }

        serverMessageReceiver = new ServerMessageReceiver();
        serverMessageReceiver.setListener(this);
    }

    protected void updateView() {

        if(AppUtils.isStringValid(avatarUrl)) {
            ImageLoader.loadImage(getContext(), avatarUrl, profilePicture);
        }

        // isOwnProfile is set in restoreArguments during onCreateView, before this first runs in
        // onResume.
        if(isOwnProfile) {
            toolbarTitle.setText(R.string.title_my_interests);
            followLayout.setVisibility(View.VISIBLE);
        }
        else {
            toolbarTitle.setText(getString(R.string.title_other_s_interests,
                    AppUtils.formatDisplayName(interestName)));
            followLayout.setVisibility(View.GONE);
        }

        interestsList.setLayoutManager(layoutManager);
        interestsList.setAdapter(adapter);

        // Filling both lists from the cache lets the screen show the last known interests while
        // the request is in flight.
        reloadAllInterests(true);

        if (displayedInterests == null) {
            displayedInterests = new ArrayList<>();
        } else {
            displayedInterests.clear();
        }

        displayedInterests.addAll(HLInterests.getInstance().getSortedInterests());

        if(displayedInterests != null && !displayedInterests.isEmpty()) {
            interestsList.setVisibility(View.VISIBLE);
            noResultText.setVisibility(View.GONE);
        }
        else {
            interestsList.setVisibility(View.GONE);
            noResultText.setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();

        // Text already in the search box is applied again, so a filter survives pause and resume.
        if (searchField.getText().length() > 0) {
            onSearchTextChanged(searchField.getText().toString());
        } else {
            sectionTitle.setText(getString(R.string.my_interests_title_rv,
                    displayedInterests.size()));

            // Search is disabled when there is nothing to filter.
            searchField.setEnabled(!displayedInterests.isEmpty());
        }
    }

    protected void restoreArguments(Bundle savedInstanceState) {

        if(savedInstanceState != null) {

           if(savedInstanceState.containsKey("extra_param_2")) {
                userId = savedInstanceState.getString("extra_param_2");
            }

            if(savedInstanceState.containsKey("extra_param_3")) {
                interestName = savedInstanceState.getString("extra_param_3");
            }

            if(savedInstanceState.containsKey("extra_param_4")) {
                avatarUrl = savedInstanceState.getString("extra_param_4");
            }

            // Without a valid user id, isOwnProfile keeps its previous value, which starts as
            // false. The comparison needs currentUser to be set before onCreateView.
            if(AppUtils.isStringValid(userId)) {
                isOwnProfile = userId.equals(currentUser.getId());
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
            case R.id.follow_unfollow_layout:
                ((ProfileActionHandler) getActivity()).openNewInterest(userId, interestName, avatarUrl);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_profile_my_interests, container, false);

        restoreArguments(getArguments());

        initViews(rootView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        // The adapter wraps displayedInterests itself, which is why the other methods clear and
        // refill that list instead of assigning a new one.
        adapter = new ContactAdapter(displayedInterests, this);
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
                loadMyInterests();
            }
        });

        followLayout = rootView.findViewById(R.id.follow_unfollow_layout);
        followLayout.setOnClickListener(this);
        // Focus is given to the follow layout, so the search field does not take it when the view
        // appears.
        followLayout.requestFocus();

        View searchLayout = rootView.findViewById(R.id.search_box);
        searchField = searchLayout.findViewById(R.id.search_field);
        searchField.setHint(R.string.interest_search_box_hint);
        if (searchHelper == null) {
            searchHelper = new SearchHelper(this);
        }
        searchHelper.configureViews(searchLayout, searchField);

        sectionTitle = rootView.findViewById(R.id.all_interests_section);
        interestsList = rootView.findViewById(R.id.all_interests_rv);
        noResultText = rootView.findViewById(R.id.no_result);
    }

    @Override
    public void onSelected(Object object) {
        if (object instanceof Interest) {
            Interest interest = (Interest) object;
            // A claimed interest opens the claimed relation type, and any other opens the
            // not-claimed type.
            boolean isFollowed = interest.isClaimed();
            ((ProfileActionHandler) getActivity()).openRelation(isFollowed ? ProfileNavigation.RelationType.INTEREST_CLAIMED :
                            ProfileNavigation.RelationType.INTEREST_NOT_CLAIMED,
                    interest.getId());
        }
    }

    @Override
    public void onRequestFailed(int requestCode) {
        AppUtils.setRefreshing(swipeRefresh, false);
    }

    @Override
    public void onServerResponse(int requestCode, JSONArray data) {
        super.onServerResponse(requestCode, data);
        AppUtils.setRefreshing(swipeRefresh, false);

        // Only request code 1408 updates the list.
        if(requestCode == 1408) {
            parseInterests(data);
        }
    }

    @Override
    public void onServerError(int requestCode, int error) {
        super.onServerError(requestCode, error);
        AppUtils.setRefreshing(swipeRefresh, false);

        if(requestCode == 1408) {
            pageCallbacks.showAlert(R.string.error_generic_list);
        }
    }

    private void parseInterests(JSONArray data) {

        // An empty reply only swaps visibility. The lists and the HLInterests cache keep their
        // previous contents.
        if (data == null || data.length() == 0) {
            interestsList.setVisibility(View.GONE);
            noResultText.setVisibility(View.VISIBLE);
        }
        else {
            interestsList.setVisibility(View.VISIBLE);
            noResultText.setVisibility(View.GONE);
            HLInterests instance = HLInterests.getInstance();
            try {
                // The reply is stored in the shared HLInterests singleton, which is the same cache
                // that updateView reads on the next resume.
                instance.setInterests(data, currentUser.getUserId());
            }
            catch(JSONException jsonException) {
                Logger.error(TAG, jsonException.getMessage(), jsonException);
            }

            if (displayedInterests == null) {
                displayedInterests = new ArrayList<>();
            } else {
                displayedInterests.clear();
            }

            // A copy is sorted, so the order inside the singleton is left unchanged.
            List<Interest> interests = new ArrayList<>(instance.getInterests());
            Collections.sort(interests);
            displayedInterests.addAll(interests);
            adapter.notifyDataSetChanged();

            // allInterests is emptied and refilled with the same sorted items shown on screen,
            // which keeps later searches filtering the latest reply.
            reloadAllInterests(false);
            allInterests.addAll(interests);
            sectionTitle.setText(getString(R.string.my_interests_title_rv, displayedInterests.size()));

            searchField.setEnabled(!displayedInterests.isEmpty());
        }
    }
}
