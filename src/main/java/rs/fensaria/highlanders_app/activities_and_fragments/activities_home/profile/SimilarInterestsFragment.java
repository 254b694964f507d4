/*
 * Shows the interests similar to one given interest, fetched with a single socket request whose
 * reply code is 1503 and filtered locally by a search box. The interest id, name, image and mode
 * come from the arguments or the saved state. onStart registers the listener and sends the
 * request, and the reply fills two lists: interests holds everything returned and items holds what
 * the ContactAdapter displays. updateViews, run on resume and after each reply, sorts interests
 * and copies them into items when there are any, while onSearchTextChanged replaces items with the
 * name matches. In SIMILAR mode the search box is shown; any other mode, including a null one,
 * hides it and shows a no-posts message.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile;

import android.app.Activity;
import android.content.Context;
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
import com.annimon.stream.Stream;
import com.annimon.stream.function.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.adapters.ContactAdapter;

import org.json.JSONArray;
import org.json.JSONException;

import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.models.Interest;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;
import rs.fensaria.highlanders_app.utility.image.SearchHelper;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;

import us.highlanders.app.R;

public class SimilarInterestsFragment extends BaseFragment implements View.OnClickListener,
        ServerMessageListener, ServerResponseListener, SearchHelper.SearchTextListener,
        ContactAdapter.InterestClickListener {

    public static final String TAG = SimilarInterestsFragment.class.getCanonicalName();
    /**
     * Serializable so it can be stored in the Bundle. Only SIMILAR shows the search box and
     * reports the screen name "InterestSimilar".
     */
    public enum SimilarMode implements Serializable {
        SIMILAR,
        SIMILAR_EMPTY_DIARY
    }

    /**
     * Sent in the similar-interests request; interestName and interestImageUrl fill the toolbar
     * title and picture.
     */
    private String interestId;
    private String interestName;
    private String interestImageUrl;
    private SimilarMode mode;
    /**
     * Created in onCreate and given the search views in initViews; it reports typed text back
     * through onSearchTextChanged.
     */
    private SearchHelper searchHelper;

    private TextView titleView;
    private ImageView profileImage;
    private SwipeRefreshLayout swipeRefresh;

    private RecyclerView recyclerView;
    private ContactAdapter adapter;
    private LinearLayoutManager layoutManager;
    private View searchBox;
    private EditText searchField;
    private TextView noResultView;
    private TextView noPostView;

    /**
     * The adapter's backing list, holding either all interests or the current search matches; it
     * is cleared and refilled in place so the adapter keeps seeing it.
     */
    private List<Object> items = new ArrayList<>();
    /**
     * The full, unfiltered result of the last reply; search filters read from it and never change
     * it.
     */
    private List<Interest> interests = new ArrayList<>();

    /**
     * Creates an instance of the fragment
     * @param mode the mode of the fragment (similar or similar to empty diary)
     * @param interestId the id of the interest to query similar of
     * @param interestName the name of the interest, to display on top
     * @param interestImageUrl the image of the interest, to display on top
     * @return an instance of {@link SimilarInterestsFragment}
     */
    public static SimilarInterestsFragment newInstance(SimilarMode mode, String interestId, String interestName,
                                                       String interestImageUrl) {

        SimilarInterestsFragment fragment = new SimilarInterestsFragment();
        Bundle bundle = new Bundle();
        // These keys must match those read in restoreArguments and written in onSaveInstanceState, or
        // restored instances lose their values.
        bundle.putString("extra_param_1", interestId);
        bundle.putString("extra_param_2", interestName);
        bundle.putString("extra_param_3", interestImageUrl);
        bundle.putSerializable("extra_param_4", mode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        /*
         * instantiate the view
         */
        View view = inflater.inflate(R.layout.fragment_interest_similar, container, false);

        /*
         * read arguments
         */
        restoreArguments(savedInstanceState != null ? savedInstanceState : getArguments());

        /*
         * init views
         */
        initViews(view);

        return view;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built over items before onResume, when updateViews attaches them to the RecyclerView.
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        adapter = new ContactAdapter(items, this, true);
        adapter.setHasStableIds(true);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // setHasOptionsMenu lets the fragment take part in the options menu.
        searchHelper = new SearchHelper(this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard the search field may have opened before the fragment leaves the
        // screen.
        AppUtils.hideKeyboard((View)searchField);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any mode other than SIMILAR passes a null screen name.
        AnalyticsTracker.trackScreen(getContext(), mode == SimilarMode.SIMILAR ? "InterestSimilar" : null);
        updateViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        registerMessageReceiver();
        // The request is sent on every start, so coming back to the fragment fetches the list
        // again.
        requestSimilarInterests();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the same keys newInstance uses, so restoreArguments reads either bundle the same
        // way.
        outState.putString("extra_param_1", interestId);
        outState.putString("extra_param_2", interestName);
        outState.putString("extra_param_3", interestImageUrl);
        outState.putSerializable("extra_param_4", mode);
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void registerMessageReceiver() {
        if(serverMessageReceiver == null) {
            serverMessageReceiver = new ServerMessageReceiver();
        }
        serverMessageReceiver.setListener(this);
    }

    protected void updateViews() {

        titleView.setText(getString(R.string.similar_title, interestName));
        ImageLoader.loadImage(getContext(), interestImageUrl, profileImage);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Resets items to the full sorted list, so any search filter in effect is dropped whenever
        // this runs.
        showInterests();

        // A null mode counts as not SIMILAR here: the search box is hidden and the no-posts text
        // is shown.
        searchBox.setVisibility(mode == SimilarMode.SIMILAR ? View.VISIBLE : View.GONE);
        noPostView.setVisibility(mode != SimilarMode.SIMILAR ? View.VISIBLE : View.GONE);
        // The no-posts text is formatted with the interest name and rendered as HTML.
        noPostView.setText(AppUtils.fromHtml(getString(R.string.interest_no_posts, interestName)));
    }

    protected void restoreArguments(Bundle args) {

        if(args != null) {
            if (args.containsKey("extra_param_1")) {
                interestId = args.getString("extra_param_1");
            }

            if (args.containsKey("extra_param_2")) {
                interestName = args.getString("extra_param_2");
            }

            if (args.containsKey("extra_param_3")) {
                interestImageUrl = args.getString("extra_param_3");
            }

            if(args.containsKey("extra_param_4")) {
                // If the key is absent, mode keeps its previous value, which is null on a new
                // instance.
                mode = (SimilarMode)args.getSerializable("extra_param_4");
            }
        }
    }

    protected void initViews(View rootView) {

        /*
         * setup the toolbar
         */
        setupToolbar((Toolbar)rootView.findViewById(R.id.toolbar));

        /*
         * setup the search views
         */
        rootView.findViewById(R.id.focus_catcher).requestFocus();
        searchBox = rootView.findViewById(R.id.search_box);
        searchField = (EditText) searchBox.findViewById(R.id.search_field);
        searchField.setHint(R.string.hint_search_similar);

        // Guards against a missing helper so configureViews always has one.
        if (searchHelper == null) {
            searchHelper = new SearchHelper(this);
        }
        searchHelper.configureViews(searchBox, searchField);

        noPostView = (TextView) rootView.findViewById(R.id.info_no_post);

        /*
        * setting up the recyclerview
        */
        recyclerView = (RecyclerView) rootView.findViewById(R.id.initiatives_page);
        noResultView = (TextView)rootView.findViewById(R.id.no_result);
        // A pull-to-refresh refetches from the server; the refresh indicator is cleared in
        // onServerResponse, onServerError or onRequestFailed.
        swipeRefresh = AppUtils.setupSwipeRefresh(rootView, new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Turns the indicator on and sends the request again; the reply goes through
                // parseInterests as on first load.
                AppUtils.setRefreshing(swipeRefresh, true);
                requestSimilarInterests();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.back_arrow:
                if(getActivity() != null) {
                    getActivity().onBackPressed();
                }
                break;
        }
    }

    @Override
    public void onServerResponse(int message, JSONArray response) {
        super.onServerResponse(message, response);

        // The refresh indicator is stopped for every message code, not only 1503.
        AppUtils.setRefreshing(swipeRefresh, false);
        switch (message) {
            case 1503:
                try {
                    parseInterests(response);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onServerError(int message, int error) {
        super.onServerError(message, error);

        AppUtils.setRefreshing(swipeRefresh, false);
        switch (message) {
            case 1503:
                // Only a 1503 error shows an alert, and the list keeps whatever it showed before.
                pageCallbacks.showAlert(R.string.error_generic_list);
                break;
        }
    }

    @Override
    public void onRequestFailed(int remoteCall) {
        // A failed request only stops the refresh indicator; nothing is shown to the user.
        AppUtils.setRefreshing(swipeRefresh, false);
    }

    @Override
    public void onSearchTextChanged(final String term) {

        // This local variable hides the field of the same name for the rest of the method.
        RecyclerView.Adapter adapter = this.adapter;

        // With no interests loaded, items is not touched and the count below reads whatever it
        // already holds.
        if(interests != null && !interests.isEmpty()) {

            items.clear();

            items.addAll(Stream.of(interests)
                    .filter(new Predicate<Interest>() {
                        @Override
                        public boolean test(Interest interest) {
                            // Matching is a case-insensitive substring test: for the term "IK",
                            // "Hiking" and "Biking" match and "Chess" does not. A null name or
                            // term would throw.
                            return interest.getName().toLowerCase().contains(term.toLowerCase());
                        }
                    })
                    .collect(Collectors.toList()));
        }

        int counter = items != null ? items.size() : 0;
        // No matches replaces the list with the no-search-result text; otherwise the list
        // reappears and the adapter is told.
        if(counter == 0) {

            recyclerView.setVisibility(View.GONE);
            noResultView.setText(R.string.no_search_result);
            noResultView.setVisibility(View.VISIBLE);

        } else {

            recyclerView.setVisibility(View.VISIBLE);
            noResultView.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSelected(Object entry) {
        // nothing is going to happen here
    }

    @Override
    public void onInterestClick(Object entry, boolean isClaimed) {

        // Unclaimed interests do nothing when tapped.
        if(!isClaimed) {
            return;
        }

        // items holds only Interest objects built in parseInterests, so the cast holds for
        // anything the adapter shows.
        String interestId = ((Interest)entry).getId();
        if(!AppUtils.isStringValid(interestId)) {
            // An interest without a valid id closes any loading indicator and opens nothing.
            pageCallbacks.hideLoading();
            return;
        }

        ((ProfileActionHandler) getActivity()).openRelation(ProfileNavigation.RelationType.INTEREST_CLAIMED, interestId);
    }

    private void requestSimilarInterests() {

        // Turns the indicator on before sending; the response, error and failure handlers turn it
        // off.
        AppUtils.setRefreshing(swipeRefresh, true);

        Object[] message = null;

        try {
            // If building throws, message stays null and is still passed to sendMessage below.
            message = MessageBuilder.buildSimilarInterestsRequest(interestId);

        } catch (JSONException je) {
            je.printStackTrace();
        }

        // The request goes out only when the host is a BaseActivity.
        if(getActivity() instanceof BaseActivity) {
            SocketManager.getInstance((HLApp) getActivity().getApplication())
                    .sendMessage(this, (BaseActivity) getActivity(), message);
        }
    }

    private void parseInterests(JSONArray response) throws JSONException {

        // Interests are read from the "imgs" array of the first response object; if either is
        // missing, a JSONException is thrown and the lists keep their previous contents. A null
        // reply empties them.
        JSONArray imgs = response != null ? response.getJSONObject(0).getJSONArray("imgs") : null;

        // Both lists are emptied before refilling, so a reply with no entries leaves nothing to
        // show.
        if(items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }

        if(interests == null) {
            interests = new ArrayList<>();
        } else {
            interests.clear();
        }

        if(imgs != null && imgs.length() > 0) {
            for(int i = 0; i < imgs.length(); i++) {
                // optJSONObject returns null for entries that are not objects; if deserialization
                // then gives no Interest, the entry is skipped.
                Interest interest = new Interest().deserializeToClass(imgs.optJSONObject(i));
                if(interest != null) {
                    interests.add(interest);
                    items.add(interest);
                }
            }
        }

        // Re-renders through updateViews, which sorts and shows the new list or the no-result
        // message.
        updateViews();
    }

    private void showInterests() {

        // No interests shows the no-similar text in place of the list.
        if(interests == null || interests.size() == 0) {

            noResultView.setVisibility(View.VISIBLE);
            noResultView.setText(R.string.no_similar_for_interest);
            recyclerView.setVisibility(View.GONE);

        } else {

            if(items == null) {
                items = new ArrayList<>();
            } else {
                items.clear();
            }

            noResultView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            // Sorts interests in place by Interest's natural ordering, so later search results,
            // which keep this order, also come out sorted.
            Collections.sort(interests);

            items.addAll(interests);
            adapter.notifyDataSetChanged();
        }
    }

    private void setupToolbar(Toolbar toolbar) {
        // Without a toolbar, titleView and profileImage stay null and the back arrow gets no
        // listener.
        if(toolbar != null) {
            toolbar.findViewById(R.id.back_arrow).setOnClickListener(this);
            titleView = (TextView)toolbar.findViewById(R.id.toolbar_title);
            profileImage = (ImageView)toolbar.findViewById(R.id.profile_picture);
        }
    }
 }
