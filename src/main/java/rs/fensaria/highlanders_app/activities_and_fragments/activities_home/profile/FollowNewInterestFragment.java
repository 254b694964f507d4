/*
 * Shows a profile screen for finding new interests: featured interests in seven fixed slots (a
 * main slot and six numbered ones), a list of interest categories, and a search box that hands off
 * to a separate search screen. On start the fragment points its message receiver at itself and
 * sends a get-interests request over the socket. A reply on either of two topics starts
 * InterestsLoadTask, which parses the featured list and the categories into the shared HLInterests
 * singleton off the main thread, then rebinds the slots and category rows from that singleton. On
 * resume refreshContent draws whatever HLInterests already holds, and the awaitingFeatured flag it
 * sets decides whether the load task shows a loading indicator. Slot, category and search taps are
 * handed to the host activity as a ProfileActionHandler.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import io.realm.RealmObject;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.models.HLInterests;
import rs.fensaria.highlanders_app.models.Interest;
import rs.fensaria.highlanders_app.models.InterestCategory;
import rs.fensaria.highlanders_app.models.enums.SearchTypeEnum;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;
import rs.fensaria.highlanders_app.utility.image.SearchHelper;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;
import us.highlanders.app.R;

/**
 * Acts as click listener for the back arrow and the seven slot layouts, as socket response and
 * message listener, and as the search text listener of its own SearchHelper.
 */
public class FollowNewInterestFragment extends BaseFragment implements View.OnClickListener, ServerMessageListener, ServerResponseListener, SearchHelper.SearchTextListener {

    public static final String CLASS_NAME = FollowNewInterestFragment.class.getCanonicalName();

    /**
     * Identity of the profile being viewed, read from arguments or saved state under the keys
     * extra_param_1 to extra_param_3 and written back in onSaveInstanceState.
     */
    private String userId, userName, userAvatarUrl;
    /**
     * isOwnProfile picks the title wording; awaitingFeatured is true when refreshContent found no
     * cached featured interests, and it tells InterestsLoadTask to show a loading indicator.
     */
    private boolean isOwnProfile, awaitingFeatured;

    /**
     * Most recent load task, kept so onPause can cancel it; each server reply replaces it with a
     * new task.
     */
    private AsyncTask<JSONArray, Void, Void> loadTask;

    /**
     * Gate that lets one search text change open the search screen; cleared after opening and set
     * again in onStart.
     */
    private boolean searchAllowed = true;
    private SearchHelper searchHelper = null;

    private TextView titleView, noResultView, mainInterestName, interest1Name, interest2Name,
            interest3Name, interest4Name, interest5Name, interest6Name;

    /**
     * Seven featured slots: bindFeaturedInterest maps list position 0 to the main slot and
     * positions 1 to 6 to the numbered slots.
     */
    private View mainInterestLayout, interest1Layout, interest2Layout, interest3Layout, interest4Layout,
            interest5Layout, interest6Layout;

    private EditText searchField;
    private ImageView profilePictureView, mainInterestImage, interest1Image, interest2Image,
            interest3Image, interest4Image, interest5Image, interest6Image;
    /**
     * Holds one inflated row per interest category; emptied before each rebuild so rows are not
     * duplicated.
     */
    private ViewGroup itemsContainer;

    /**
     * Packs the three values under the same keys that readArguments reads and onSaveInstanceState
     * writes, so a recreated fragment restores them from either source.
     */
    public static FollowNewInterestFragment newInstance(String userID, String userName, String userAvatarUrl) {

        FollowNewInterestFragment fragment = new FollowNewInterestFragment();
        Bundle args = new Bundle();
        args.putString("extra_param_1", userID);
        args.putString("extra_param_2", userName);
        args.putString("extra_param_3", userAvatarUrl);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_profile_follow_new_interest, container, false);
        // Saved state takes priority over the original arguments; both carry the same three keys.
        readArguments(savedInstanceState != null ? savedInstanceState : getArguments());
        bindViews(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here and also lazily in bindViews, so bindViews always has a helper to
        // configure.
        searchHelper = new SearchHelper(this);

        setHasOptionsMenu(true);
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
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so no slot binding
        // runs after the screen is paused.
        if (loadTask != null && !loadTask.isCancelled())
            loadTask.cancel(true);

        AppUtils.hideKeyboard(searchField);
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsTracker.trackScreen(getContext(), "FollowNewInterest");

        // refresh content
        refreshContent();
    }

    @Override
    public void onStart() {
        super.onStart();

        registerMessageReceiver();

        // The interests request is sent on every start, so featured interests and categories are
        // refetched each time the screen becomes visible; the reply arrives through
        // onServerResponse.
        subscribeToSocket();

        // After a handoff onSearchTextChanged cleared the field, so on return the length check
        // passes and the next search is allowed through.
        if (searchField.getText().length() < 3)
            searchAllowed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("extra_param_1", userId);
        outState.putString("extra_param_2", userName);
        outState.putString("extra_param_3", userAvatarUrl);
    }

    @Override
    public void onServerResponse(int topic, JSONArray eventData) {
        super.onServerResponse(topic, eventData);

        // Null or empty replies are ignored; both topics carry the interests payload and start the
        // background parse.
        if (eventData != null && eventData.length() != 0) {
            switch (topic) {

                case 1406:
                case 1503:
                    loadFeaturedInterests(eventData);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onServerError(int topic, int error) {
        super.onServerError(topic, error);

        // Only the two interests topics show an alert here; errors on other topics are left to the
        // base class.
        switch (topic) {
            case 1406:
            case 1503:
                pageCallbacks.showAlert(R.string.error_generic_update);
                break;

            default:
                break;
        }
    }

    @Override
    public void onRequestFailed(int topic) { }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Subscribes this UI to the socket topics relevant for it.
     */
    private void subscribeToSocket() {
        // If building the message throws, the stack trace is printed and message stays null.
        Object[] message = null;
        try {
            message = MessageBuilder.buildGetInterestsMessage();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The socket send needs a BaseActivity host; without one no request goes out and the
        // screen keeps whatever HLInterests already holds.
        if (getActivity() instanceof BaseActivity) {
            SocketManager.getInstance((HLApp) getActivity().getApplication())
                    .sendMessage(this, (BaseActivity) getActivity(), message);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.back_arrow:
                if (getActivity() != null)
                    getActivity().onBackPressed();
                break;

            case R.id.main_interest_layout:
            case R.id.interest_1:
            case R.id.interest_2:
            case R.id.interest_3:
            case R.id.interest_4:
            case R.id.interest_5:
            case R.id.interest_6:
                // bindFeaturedInterest stores the Interest under a key equal to the slot's own
                // view id; a slot never bound has no such tag and the tap is ignored.
                if (v.getTag(v.getId()) instanceof Interest)
                    claimInterest((Interest) v.getTag(v.getId()));

            default:
                break;
        }
    } //onClick

    /**
     * Inflates one category row without attaching it, then appends it to itemsContainer, so rows
     * appear in list order. Null categories and an invalid context are skipped.
     */
    private void addCategoryView(final InterestCategory category) {

        if (category == null || !AppUtils.isContextValid(getContext())) {
            return;
        }

        View catView = LayoutInflater.from(getContext()).inflate(R.layout.item_profile_interest_cat, itemsContainer, false);

        if (catView != null) {
            // The row's tag carries the category so the click handler can read its id and name;
            // the host activity must implement ProfileActionHandler for that cast to succeed.
            catView.setTag(category);
            catView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (catView.getTag() instanceof InterestCategory) {
                        ((ProfileActionHandler) getActivity()).openInterestCategory(((InterestCategory) catView.getTag()).getCategoryID(), ((InterestCategory) catView.getTag()).getName());
                    }
                } //onClick
            });

            TextView cat_name = (TextView) catView.findViewById(R.id.category_name);
            cat_name.setText(category.getName());

            itemsContainer.addView(catView);
        }
    }

    /**
     * A null interest, or an id that AppUtils.isStringValid rejects, shows a generic error instead
     * of navigating; a valid id opens the relation screen as an unclaimed interest.
     */
    private void claimInterest(final Interest interest) {

        String interestId = null;

        if (interest != null)
            interestId = interest.getId();

        if (AppUtils.isStringValid(interestId)) {
            ((ProfileActionHandler) getActivity()).openRelation(ProfileNavigation.RelationType.INTEREST_NOT_CLAIMED, interestId);

        } else {

            pageCallbacks.showGenericError();
        }
    }

    //region protected methods
    protected void registerMessageReceiver() {

        // The receiver is created once and reused; only its listener is reset to this fragment on
        // each start.
        if (serverMessageReceiver == null) {
            serverMessageReceiver = new ServerMessageReceiver();
        }

        serverMessageReceiver.setListener(this);
    }

    /**
     * Redraws from cached singleton data only and sends no request; fresh data arrives later
     * through the load task.
     */
    protected void refreshContent() {

        if (isOwnProfile) {
            titleView.setText(R.string.title_my_interests);
        } else  {

            // Other profiles get a title with the formatted user name inserted.
            titleView.setText(getString(R.string.title_other_s_interests, new Object[]{AppUtils.formatDisplayName(userName)}));
        }

        ImageLoader.loadAvatar(getContext(), userAvatarUrl, profilePictureView);

        // With text in the field the search path runs instead, so neither the featured slots nor
        // the category rows are rebuilt.
        if (searchField.getText().length() > 0) {
            onSearchTextChanged(searchField.getText().toString());

        } else {

            itemsContainer.setVisibility(View.VISIBLE);

            List<Interest> featuredInterests = rs.fensaria.highlanders_app.models.HLInterests.getInstance().getFeaturedInterests();

            // Nothing cached: every slot is hidden and awaitingFeatured makes the next load task
            // show a loading indicator. With a cached list each item is bound by position, and
            // slot visibility is left as it was last set.
            if (featuredInterests == null || featuredInterests.isEmpty()) {
                awaitingFeatured = true;
                showInterestSlots(0);
            } else {
                awaitingFeatured = false;

                for (int i = 0; i < featuredInterests.size(); i++) {
                    bindFeaturedInterest(featuredInterests.get(i), i);
                }
            }

            List<InterestCategory> catList = rs.fensaria.highlanders_app.models.HLInterests.getInstance().getCategories();
            // Cleared before adding so repeated resumes do not stack duplicate category rows.
            itemsContainer.removeAllViews();

            if (catList != null && !catList.isEmpty()) {
                for (InterestCategory cat : catList) {
                    addCategoryView(cat);
                }
            }
        }
    }

    protected void readArguments(Bundle args) {
        if (args != null) {

            if (args.containsKey("extra_param_1")) {
                userId = args.getString("extra_param_1");
            }

            if (args.containsKey("extra_param_2")) {
                userName = args.getString("extra_param_2");
            }

            if (args.containsKey("extra_param_3")) {
                userAvatarUrl = args.getString("extra_param_3");
            }

            // isOwnProfile is only updated when both the id and currentUser are usable; otherwise
            // it keeps its previous value, false on a fresh fragment.
            if (AppUtils.isStringValid(userId) && RealmObject.isValid(currentUser)) {
                isOwnProfile = userId.equals(currentUser.getId());
            }
        }
    }

    protected void bindViews(View view) {

        setupToolbar((Toolbar) view.findViewById(R.id.toolbar));

        View focusCatcher = view.findViewById(R.id.focus_catcher);
        // Focus goes to a placeholder view so the search field does not start focused.
        focusCatcher.requestFocus();

        View searchBox = view.findViewById(R.id.search_box);
        searchField = (EditText) searchBox.findViewById(R.id.search_field);
        searchField.setHint(R.string.global_search_hint);

        if (searchHelper == null)
            searchHelper = new SearchHelper(this);

        searchHelper.configureViews(searchBox, searchField);

        noResultView = (TextView) view.findViewById(R.id.no_result);

        mainInterestLayout = view.findViewById(R.id.main_interest_layout);
        // The main slot uses its own child ids, while slots 1 to 6 share interest_image and
        // interest_name, so each child is looked up inside its own slot layout.
        mainInterestImage = ((ImageView) mainInterestLayout.findViewById(R.id.main_interest));
        mainInterestName = (TextView) mainInterestLayout.findViewById(R.id.main_interest_name);

        interest1Layout = view.findViewById(R.id.interest_1);
        interest1Image = (ImageView) interest1Layout.findViewById(R.id.interest_image);
        interest1Name = (TextView) interest1Layout.findViewById(R.id.interest_name);

        interest2Layout = view.findViewById(R.id.interest_2);
        interest2Image = (ImageView) interest2Layout.findViewById(R.id.interest_image);
        interest2Name = (TextView) interest2Layout.findViewById(R.id.interest_name);

        interest3Layout = view.findViewById(R.id.interest_3);
        interest3Image = (ImageView) interest3Layout.findViewById(R.id.interest_image);
        interest3Name = (TextView) interest3Layout.findViewById(R.id.interest_name);

        interest4Layout = view.findViewById(R.id.interest_4);
        interest4Image = (ImageView) interest4Layout.findViewById(R.id.interest_image);
        interest4Name = (TextView) interest4Layout.findViewById(R.id.interest_name);

        interest5Layout = view.findViewById(R.id.interest_5);
        interest5Image = (ImageView) interest5Layout.findViewById(R.id.interest_image);
        interest5Name = (TextView) interest5Layout.findViewById(R.id.interest_name);

        interest6Layout = view.findViewById(R.id.interest_6);
        interest6Image = (ImageView) interest6Layout.findViewById(R.id.interest_image);
        interest6Name = (TextView) interest6Layout.findViewById(R.id.interest_name);

        // All seven slots route to onClick, which reads back the Interest tag set by
        // bindFeaturedInterest.
        mainInterestLayout.setOnClickListener(this);
        interest1Layout.setOnClickListener(this);
        interest2Layout.setOnClickListener(this);
        interest3Layout.setOnClickListener(this);
        interest4Layout.setOnClickListener(this);
        interest5Layout.setOnClickListener(this);
        interest6Layout.setOnClickListener(this);

        itemsContainer = (ViewGroup) view.findViewById(R.id.items_container);
    }
    //endregion

    //region --- private methods ---
    private void setupToolbar(Toolbar toolbar) {

        // Title, avatar and back button are found only inside the toolbar; without a toolbar,
        // titleView and profilePictureView stay null.
        if (toolbar != null) {
            View backBtn = toolbar.findViewById(R.id.back_arrow);
            backBtn.setOnClickListener(this);

            titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
            profilePictureView = (ImageView) toolbar.findViewById(R.id.profile_picture);
        }
    }

    /**
     * Shows the first slots-many layouts and hides the rest: 3 shows the main slot and slots 1 and
     * 2 and hides slots 3 to 6. Zero hides all and returns early, leaving noResultView untouched;
     * a count outside 0 to 7 changes no slot and only hides noResultView.
     */
    private void showInterestSlots(int slots) {

        switch (slots) {
            case 0: {
                mainInterestLayout.setVisibility(View.GONE);
                interest1Layout.setVisibility(View.GONE);
                interest2Layout.setVisibility(View.GONE);
                interest3Layout.setVisibility(View.GONE);
                interest4Layout.setVisibility(View.GONE);
                interest5Layout.setVisibility(View.GONE);
                interest6Layout.setVisibility(View.GONE);
            } return;

            case 1: {
                mainInterestLayout.setVisibility(View.VISIBLE);
                interest1Layout.setVisibility(View.GONE);
                interest2Layout.setVisibility(View.GONE);
                interest3Layout.setVisibility(View.GONE);
                interest4Layout.setVisibility(View.GONE);
                interest5Layout.setVisibility(View.GONE);
                interest6Layout.setVisibility(View.GONE);
            } break;

            case 2: {
                mainInterestLayout.setVisibility(View.VISIBLE);
                interest1Layout.setVisibility(View.VISIBLE);
                interest2Layout.setVisibility(View.GONE);
                interest3Layout.setVisibility(View.GONE);
                interest4Layout.setVisibility(View.GONE);
                interest5Layout.setVisibility(View.GONE);
                interest6Layout.setVisibility(View.GONE);
            } break;

            case 3: {
                mainInterestLayout.setVisibility(View.VISIBLE);
                interest1Layout.setVisibility(View.VISIBLE);
                interest2Layout.setVisibility(View.VISIBLE);
                interest3Layout.setVisibility(View.GONE);
                interest4Layout.setVisibility(View.GONE);
                interest5Layout.setVisibility(View.GONE);
                interest6Layout.setVisibility(View.GONE);
            } break;

            case 4: {
                mainInterestLayout.setVisibility(View.VISIBLE);
                interest1Layout.setVisibility(View.VISIBLE);
                interest2Layout.setVisibility(View.VISIBLE);
                interest3Layout.setVisibility(View.VISIBLE);
                interest4Layout.setVisibility(View.GONE);
                interest5Layout.setVisibility(View.GONE);
                interest6Layout.setVisibility(View.GONE);
            } break;

            case 5: {
                mainInterestLayout.setVisibility(View.VISIBLE);
                interest1Layout.setVisibility(View.VISIBLE);
                interest2Layout.setVisibility(View.VISIBLE);
                interest3Layout.setVisibility(View.VISIBLE);
                interest4Layout.setVisibility(View.VISIBLE);
                interest5Layout.setVisibility(View.GONE);
                interest6Layout.setVisibility(View.GONE);
            } break;

            case 6: {
                mainInterestLayout.setVisibility(View.VISIBLE);
                interest1Layout.setVisibility(View.VISIBLE);
                interest2Layout.setVisibility(View.VISIBLE);
                interest3Layout.setVisibility(View.VISIBLE);
                interest4Layout.setVisibility(View.VISIBLE);
                interest5Layout.setVisibility(View.VISIBLE);
                interest6Layout.setVisibility(View.GONE);
            } break;

            case 7: {
                mainInterestLayout.setVisibility(View.VISIBLE);
                interest1Layout.setVisibility(View.VISIBLE);
                interest2Layout.setVisibility(View.VISIBLE);
                interest3Layout.setVisibility(View.VISIBLE);
                interest4Layout.setVisibility(View.VISIBLE);
                interest5Layout.setVisibility(View.VISIBLE);
                interest6Layout.setVisibility(View.VISIBLE);
            } break;

        }

        noResultView.setVisibility(View.GONE);
    }

    /**
     * Maps a list position to a slot, tags it with the interest and fills image and name. Position
     * 0 is the main slot and 1 to 6 the numbered slots; any position from 7 up falls to default
     * and rebinds the main slot. Null interests and negative positions are skipped.
     */
    private void bindFeaturedInterest(final Interest interest, int position) {

        if (interest != null && position >= 0) {

            View parentLyt;
            ImageView interestImage;
            TextView interestName;

            switch (position) {

                case 0: {
                    interestImage = mainInterestImage;
                    parentLyt = mainInterestLayout;
                    interestName = mainInterestName;
                    break;
                }

                case 1: {
                    interestImage = interest1Image;
                    parentLyt = interest1Layout;
                    interestName = interest1Name;
                    break;
                }

                case 2: {
                    interestImage = interest2Image;
                    parentLyt = interest2Layout;
                    interestName = interest2Name;
                    break;
                }

                case 3: {
                    interestImage = interest3Image;
                    parentLyt = interest3Layout;
                    interestName = interest3Name;
                    break;
                }

                case 4: {
                    interestImage = interest4Image;
                    parentLyt = interest4Layout;
                    interestName = interest4Name;
                    break;
                }

                case 5: {
                    interestImage = interest5Image;
                    parentLyt = interest5Layout;
                    interestName = interest5Name;
                    break;
                }

                case 6: {
                    interestImage = interest6Image;
                    parentLyt = interest6Layout;
                    interestName = interest6Name;
                    break;
                }

                default: {
                    interestImage = mainInterestImage;
                    parentLyt = mainInterestLayout;
                    interestName = mainInterestName;
                    break;
                }
            }

            // Keyed by the slot's own id, the same key onClick uses to read the interest back.
            parentLyt.setTag(parentLyt.getId(), interest);

            // The image load is skipped without a valid context or avatar URL, so a slot rebound
            // to another interest keeps its previous image.
            if (AppUtils.isContextValid(getContext()) && AppUtils.isStringValid(interest.getAvatarURL()) && interestImage != null) {
                ImageLoader.loadImage(interestImage, interest.getAvatarURL());
            }

            // A missing name hides the label rather than showing empty text.
            if (AppUtils.isStringValid(interest.getName())) {
                interestName.setText(interest.getName());
                interestName.setVisibility(View.VISIBLE);
            } else {

                interestName.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Only the newest task is kept in loadTask for onPause to cancel.
     */
    private void loadFeaturedInterests(JSONArray eventData) {

        loadTask = new InterestsLoadTask().execute(eventData);
    }
    //endregion

    class InterestsLoadTask extends AsyncTask<JSONArray, Void, Void> {

        /**
         * Runs off the main thread and touches no views; it reads the first element of the reply
         * and stores its imgs array as featured interests and its categories array as general
         * categories in HLInterests.
         */
        @Override
        protected Void doInBackground(JSONArray... params) {

            JSONObject responseObject;

            // A missing imgs key throws before anything is stored; a missing categories key throws
            // after the featured list is already stored. Either way the exception is printed and
            // onPostExecute still redraws from whatever the singleton holds.
            try {
                responseObject = params[0].getJSONObject(0);

                JSONArray featured = responseObject.getJSONArray("imgs");

                if (featured != null) {
                    int itemsNo = featured.length();
                }

                //Featured
                rs.fensaria.highlanders_app.models.HLInterests.getInstance().setFeaturedInterests(featured);

                //General
                JSONArray categories = responseObject.getJSONArray("categories");
                rs.fensaria.highlanders_app.models.HLInterests.getInstance().setGeneralCategories(categories);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The indicator shows only when refreshContent found nothing cached, so a refresh over
            // existing data stays silent.
            if (getActivity() instanceof BaseActivity && awaitingFeatured) {
                ((BaseActivity) getActivity()).setProgressMessage(R.string.loading_data);
                ((BaseActivity) getActivity()).showLoadingIndicator();
            }
        }

        /**
         * Runs on the main thread after parsing and redraws from the singleton rather than the
         * reply. With four featured interests, showInterestSlots(4) makes the main slot and slots
         * 1 to 3 visible, then positions 0 to 3 are bound to them.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            List<Interest> featured = rs.fensaria.highlanders_app.models.HLInterests.getInstance().getFeaturedInterests();

            showInterestSlots(featured != null ? featured.size() : 0);

            if (featured != null) {
                for (int i = 0; i < featured.size(); i++) {
                    bindFeaturedInterest(featured.get(i), i);
                }
            }

            if (itemsContainer != null) {
                itemsContainer.removeAllViews();

                // The categories are copied into a new queue and the loop walks that copy, not the
                // singleton's list.
                final ConcurrentLinkedQueue<InterestCategory> categoriesList = new ConcurrentLinkedQueue<>(rs.fensaria.highlanders_app.models.HLInterests.getInstance().getCategories());
                if (!categoriesList.isEmpty()) {
                    for (InterestCategory category : categoriesList) {
                        addCategoryView(category);
                    }
                }
            }

            // Hides the indicator whether or not onPreExecute showed it.
            if (getActivity() instanceof BaseActivity)
                ((BaseActivity) getActivity()).hideLoading();
        }

        @Override
        protected void onCancelled() {
            // A task cancelled on pause clears the progress indicator it may have shown.
            if (getActivity() instanceof BaseActivity)
                ((BaseActivity) getActivity()).hideLoading();
        }
    }

    /**
     * Non-empty text opens the interests search screen with this profile's id, name and avatar, at
     * most once until onStart resets searchAllowed; the field is cleared whether or not a search
     * opened. Empty text is ignored.
     */
    @Override
    public void onSearchTextChanged(String searchText) {

        if (!searchText.isEmpty()) {
            if (searchAllowed) {
                ((ProfileActionHandler) getActivity()).openSearch(searchText, SearchTypeEnum.INTERESTS, userId, userName, userAvatarUrl);
                searchAllowed = false;
            }
            searchField.setText("");
        }
    }
}
