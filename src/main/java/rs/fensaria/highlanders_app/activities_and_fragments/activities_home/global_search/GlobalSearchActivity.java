/*
 * Hosts the global search screen. It places one of three fragments into pages_container according
 * to the fragment code in the launching intent: 18 for the search page, 19 for a location-filtered
 * timeline and 20 for search results. It keeps two copies of the bottom navigation bar and shows
 * the second one only while the timeline fragment exists. It also serves as the timeline's host,
 * handing out the image loader, the feed manager and the post bottom sheet. The static start
 * helpers write extras under the same keys that handleIntentExtras reads back, and any bottom-bar
 * tap relaunches HomeActivity and finishes this screen.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.global_search;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import io.realm.Realm;

import java.util.ArrayList;

import org.json.JSONArray;

import rs.fensaria.highlanders_app.activities_and_fragments.ViewAllTagsActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_create_post.CreatePostActivityMod;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.HomeActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ProfileActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ProfileNavigation;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.PostOverlayActionActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineHelper;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineContract;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineFragment;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BackPressListener;
import rs.fensaria.highlanders_app.base.PageCallbacks;
import rs.fensaria.highlanders_app.models.HLPosts;
import rs.fensaria.highlanders_app.models.Post;
import rs.fensaria.highlanders_app.models.chat.ChatRoom;
import rs.fensaria.highlanders_app.models.enums.GlobalSearchTypeEnum;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.FragmentNavigator;
import rs.fensaria.highlanders_app.utility.image.FeedManager;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;
import rs.fensaria.highlanders_app.utility.image.NotificationDotHelper;
import rs.fensaria.highlanders_app.utility.image.PostBottomSheet;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;

import us.highlanders.app.R;

/**
 * Every TimelineContract and PageCallbacks method is served here, and several of them are
 * deliberate no-ops because this screen keeps no saved feed position or message area.
 */
public class GlobalSearchActivity extends BaseActivity implements View.OnClickListener, GlobalSearchMarker,
                                                                  TimelineContract, PageCallbacks,
                                                                  ServerMessageListener, ServerResponseListener {

    // Fragment manager
    private FragmentManager fragmentManager;

    /**
     * Created in onCreate; getImageLoader also creates one lazily if it is still null.
     */
    private ImageLoader imageLoader;
    /**
     * Created in onCreate and never replaced, so getFeedManager returns null only before onCreate
     * has run.
     */
    private FeedManager feedManager;

    /**
     * Set by refresh and handed to feedListener when request 3 returns; if refresh has not run by
     * then, the listener receives null.
     */
    private FeedManager.FeedUpdate feedUpdate;

    // Listeners
    private FeedManager.FeedListener feedListener;
    /**
     * When set, it takes over the back press completely, so neither finishing nor fragment popping
     * happens in onBackPressed.
     */
    private BackPressListener backPressListener;

    // UI
    private View rootView;
    /**
     * Shown for the search and results pages, while bottomBarAlt is shown for the timeline.
     */
    private View bottomBar;
    private View bottomBarAlt;
    /**
     * Both post notification dots are refreshed together in onResume and on server response 1416.
     */
    private View notificationDot;
    private View notificationDotAlt;
    /**
     * The chat dots change only in onResume, from the unread-message check on the local chat
     * rooms.
     */
    private View notificationDotChat;
    private View notificationDotChatAlt;
    private PostBottomSheet postBottomSheet;

    /**
     * Starts at 1; getItemCount returns it and getPostCount returns it plus one, so the two counts
     * always differ by exactly one.
     */
    private int position = 1;

    /**
     * Reuses an existing sheet and only rebinds it, so it must run after rootView has been
     * inflated in onCreate.
     */
    private void setupBottomSheet() {

        if (postBottomSheet == null)
            postBottomSheet = new PostBottomSheet(this);

        postBottomSheet.bindViews(rootView);
    }

    /**
     * Both bars get identical wiring, so every tab tap on either bar reaches onClick; the search
     * tab is marked selected because this screen is the search destination.
     */
    private void setupBottomBars() {

        bottomBar = findViewById(R.id.bottom_bar);
        if (bottomBar != null) {

            bottomBar.findViewById(R.id.bottom_timeline).setOnClickListener(this);
            bottomBar.findViewById(R.id.bottom_profile).setOnClickListener(this);
            bottomBar.findViewById(R.id.bottom_chats).setOnClickListener(this);
            bottomBar.findViewById(R.id.bottom_global_search).setSelected(true);
            bottomBar.findViewById(R.id.bottom_global_search).setOnClickListener(this);

            // startTransition(0) moves the icon to its second layer instantly, which shows the
            // selected search icon without any animation.
            TransitionDrawable drawable = (TransitionDrawable) ((ImageView) bottomBar.findViewById(R.id.icon_global_search)).getDrawable();
            drawable.setCrossFadeEnabled(true);
            drawable.startTransition(0);

            bottomBar.findViewById(R.id.main_action_btn).setOnClickListener(this);

            // Notification dots
            notificationDot = bottomBar.findViewById(R.id.notification_dot);
            // These are assigned only when the bar exists in the layout; otherwise they stay null.
            notificationDotChat = bottomBar.findViewById(R.id.notification_dot_chat);
        }

        bottomBarAlt = findViewById(R.id.bottom_bar_1);
        if (bottomBarAlt != null) {

            bottomBarAlt.findViewById(R.id.bottom_timeline).setOnClickListener(this);
            bottomBarAlt.findViewById(R.id.bottom_profile).setOnClickListener(this);
            bottomBarAlt.findViewById(R.id.bottom_chats).setOnClickListener(this);
            bottomBarAlt.findViewById(R.id.bottom_global_search).setSelected(true);
            bottomBarAlt.findViewById(R.id.bottom_global_search).setOnClickListener(this);

            TransitionDrawable drawable = (TransitionDrawable) ((ImageView) bottomBarAlt.findViewById(R.id.icon_global_search)).getDrawable();
            drawable.setCrossFadeEnabled(true);
            drawable.startTransition(0);

            bottomBarAlt.findViewById(R.id.main_action_btn).setOnClickListener(this);

            // Notification dots
            notificationDotAlt = bottomBarAlt.findViewById(R.id.notification_dot);
            notificationDotChatAlt = bottomBarAlt.findViewById(R.id.notification_dot_chat);
        }
    }

    /**
     * Starting the target and then finishing keeps this screen off the task's stack. For example,
     * tapping bottom_profile starts HomeActivity with extra_param_1 = 2.
     */
    private void navigateTo(@IdRes int id) {

        Intent intent = new Intent();

        // The main action button opens post creation with no extras at all.
        if (id == R.id.main_action_btn) {
            intent.setClass(this, CreatePostActivityMod.class);
        }
        else {

            intent.setClass(this, HomeActivity.class);

            // page index passed to HomeActivity, -1 means no specific page
            int pageIndex;
            // Search maps to 0, timeline to 1, profile to 2 and chats to 3. Any other id, such as
            // bottom_settings, opens HomeActivity without the extra.
            switch (id) {
                case R.id.bottom_global_search:
                    pageIndex = 0;
                    break;
                case R.id.bottom_timeline:
                    pageIndex = 1;
                    break;
                case R.id.bottom_profile:
                    pageIndex = 2;
                    break;
                case R.id.bottom_chats:
                    pageIndex = 3;
                    break;
                default:
                    pageIndex = -1;
                    break;
            }

            if (pageIndex != -1) {
                intent.putExtra("extra_param_1", pageIndex);
            }
        }

        startActivity(intent);

        finish();
    }

    @Override
    public int getItemCount() {
        return position;
    }

    /**
     * Called from onStart on every start; it reuses the inherited receiver and points it back at
     * this activity.
     */
    protected void registerMessageReceiver() {

        if (serverMessageReceiver == null)
            serverMessageReceiver = new ServerMessageReceiver();

        serverMessageReceiver.setListener(this);
    }

    public PostBottomSheet getPostBottomSheet() {
        return postBottomSheet;
    }

    /**
     * Codes 19 and 20 come from startWithParams and start. A missing fragment_code reads as -1 and
     * matches no case, so no fragment is added. The request code, also -1 by default, is passed on
     * as the fragment code, and clear is false so no animations run.
     */
    protected void handleIntentExtras() {

        Intent intent = getIntent();
        if (intent == null)
            return;

        int fragmentCode = intent.getIntExtra("fragment_code", -1);
        int requestCode = intent.getIntExtra("request_code", -1);
        Bundle extras = intent.getExtras();

        switch (fragmentCode) {
            // The keys run city, time, region, country, coordinates, postId, in the same order
            // that startWithParams writes them.
            case 19:
                if (extras != null) {

                    showFeedFragment(null, extras.getString("extra_param_1"),
                            extras.getString("extra_param_2"),
                            extras.getString("extra_param_3"),
                            extras.getString("extra_param_4"),
                            extras.getString("extra_param_5"),
                            extras.getString("extra_param_6"),
                            requestCode, false);
                }
                break;
            case 18:
                showFragment(null, requestCode, false);
                break;
            case 20:
                // The type is read with getSerializable because start stored it with
                // putSerializable.
                if (extras != null)
                    showSearchResults(null, extras.getString("extra_param_1"),
                            (GlobalSearchTypeEnum) extras.getSerializable("extra_param_2"),
                            extras.getString("extra_param_3"),
                            requestCode, false);
                break;
        }
    }

    /**
     * For example, when position is 1 this returns 2.
     */
    @Override
    public int getPostCount() {
        return position + 1;
    }

    @Override
    public ImageLoader getImageLoader() {

        if (imageLoader == null)
            imageLoader = new ImageLoader();

        return imageLoader;
    }

    @Override
    public FeedManager getFeedManager() {
        return feedManager;
    }

    @Override
    public boolean isPostSheetExpanded() {
        return isPanelExpanded(null);
    }

    /**
     * Only request 1416 gets extra handling here, and it refreshes the post dots but not the chat
     * dots; every other code is left to the superclass.
     */
    @Override
    public void onServerResponse(final int requestCode, final JSONArray data) {

        super.onServerResponse(requestCode, data);

        switch (requestCode) {

            case 1416:
                NotificationDotHelper.updateNotificationDot(notificationDot, currentUser.isValid());
                NotificationDotHelper.updateNotificationDot(notificationDotAlt, currentUser.isValid());
                break;
        }
    }

    @Override
    public void onRequestFailed(int requestCode) {
        // no-op
    }

    @Override
    public void setPosition(int i) {
        position = i;
    }

    @Override
    public void openPostOptions(String postId, boolean opened) {

        if (postBottomSheet != null)
            postBottomSheet.bindPost(postId, opened);
    }

    /**
     * The current user's own id leads to HomeActivity page 2, the profile page in navigateTo's
     * mapping, and this screen finishes. Any other id, including null, opens ProfileActivity as an
     * unclaimed interest or as a non-friend.
     */
    @Override
    public void openProfile(String userId, boolean isInterest) {

        if (currentUser.getId().equals(userId)) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("extra_param_1", 2);
            startActivity(intent);

            finish();
        }
        else
            ProfileActivity.startWithRelation(this, isInterest ? ProfileNavigation.RelationType.INTEREST_NOT_CLAIMED :
                    ProfileNavigation.RelationType.NOT_FRIEND, userId, 0);
    }

    @Override
    public void setLastPostPosition(int count) {
        // no-op
    }

    /**
     * Always returns null, so callers get no saved feed position from this host.
     */
    @Override
    public Integer getLastPostPosition() {
        return null;
    }

    @Override
    public BaseActivity getBaseActivity() {
        return this;
    }

    @Override
    public void collapsePostSheet() {

        if (postBottomSheet != null)
            postBottomSheet.collapseSheet();
    }

    @Override
    public void showMessage(String message, View root) {
        // no op
    }

    /**
     * Request code 3 is the one that onActivityResult uses to push the stored feedUpdate to the
     * feed listener.
     */
    @Override
    public void openCommentOverlay(String postId) {

        Intent i = new Intent(this, PostOverlayActionActivity.class);
        i.putExtra("extra_param_1", postId);

        startActivityForResult(i, 3);
    }

    /**
     * Returns the alternate bottom bar, the one made visible while the timeline fragment is
     * present.
     */
    @Override
    public View getRootView() {
        return bottomBarAlt;
    }

    @Override
    public void refresh() {
        // Takes the update now so it can be handed to feedListener when the overlay started by
        // openCommentOverlay returns.
        feedUpdate = feedManager.createUpdate();
    }

    /**
     * Every result is passed to the superclass first; case 3 is the return from the comment
     * overlay.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 3:
                if (feedListener != null)
                    feedListener.onFeedUpdate(feedUpdate);
                break;
        }
    }

    /**
     * With exactly one back-stack entry left, the activity finishes instead of popping that entry.
     */
    @Override
    public void onBackPressed() {

        if (backPressListener != null)
            backPressListener.onBackPressed();
        else if (fragmentManager.getBackStackEntryCount() == 1)
            finish();
        else
            super.onBackPressed();
    }

    /**
     * The blocked-action check runs first and covers every button, including close.
     * bottom_settings reaches navigateTo but has no page index, so HomeActivity opens without the
     * extra.
     */
    @Override
    public void onClick(View v) {

        if (AppUtils.isActionBlocked(this, currentUser))
            return;

        switch (v.getId()) {
            case R.id.bottom_global_search:
            case R.id.bottom_chats:
            case R.id.bottom_profile:
            case R.id.bottom_settings:
            case R.id.bottom_timeline:
            case R.id.main_action_btn:
                navigateTo(v.getId());
                break;
            case R.id.btn_close:
                finish();
                break;
        }
    }

    /**
     * The bars are set up before handleIntentExtras because showSearchResults changes their
     * visibility. The bottom sheet is bound last, once rootView exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The inflated view is kept in rootView so the post bottom sheet can bind to it.
        rootView = LayoutInflater.from(this).inflate(R.layout.activity_global_search, null, false);
        setContentView(rootView);

        setRootContent(R.id.root_content);
        setProgressIndicator(R.id.generic_progress_indicator);

        fragmentManager = getSupportFragmentManager();

        setupBottomBars();

        imageLoader = new ImageLoader();
        feedManager = new FeedManager();

        handleIntentExtras();
        setupBottomSheet();
    }

    /**
     * Resets the diary and global search properties on the shared HLPosts instance before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        HLPosts.getInstance().resetPropertiesForDiaryOrGlobalSearch();
        super.onDestroy();
    }

    /**
     * Unregistering here pairs with the register call in onResume, so the sheet is registered only
     * while the activity is in the foreground.
     */
    @Override
    protected void onPause() {

        super.onPause();
        if (postBottomSheet != null)
            postBottomSheet.unregister();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The timeline uses the second bar, the search and results pages the first.
        TimelineFragment fragment = (TimelineFragment) fragmentManager.findFragmentByTag(TimelineFragment.TAG);
        bottomBar.setVisibility(fragment != null ? View.GONE : View.VISIBLE);
        bottomBarAlt.setVisibility(fragment != null ? View.VISIBLE : View.GONE);

        NotificationDotHelper.updateNotificationDot(notificationDot, currentUser.isValid());
        NotificationDotHelper.updateNotificationDot(notificationDotAlt, currentUser.isValid());

        // The short-circuit skips the chat room query entirely when the current user is not valid.
        boolean areThereUnreadMessages = currentUser.isValid() && ChatRoom.Companion.areThereUnreadMessages(null, currentUserId);

        notificationDotChat.setVisibility(areThereUnreadMessages ? View.VISIBLE : View.GONE);
        notificationDotChatAlt.setVisibility(areThereUnreadMessages ? View.VISIBLE : View.GONE);

        if (postBottomSheet != null)
            postBottomSheet.register();
    }

    @Override
    protected void onStart() {

        super.onStart();
        registerMessageReceiver();
    }

    /**
     * An existing search fragment is reused by its tag rather than added again; clear only
     * switches on the slide animations.
     */
    private void showFragment(Fragment target, int code, boolean clear) {

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (clear)
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);

        GlobalSearchFragment fragment = (GlobalSearchFragment) fragmentManager.findFragmentByTag(GlobalSearchFragment.TAG);
        if (fragment == null) {
            FragmentNavigator.addFragment(transaction, R.id.pages_container, GlobalSearchFragment.newInstance(),
                    GlobalSearchFragment.TAG, target, code);
        }
        else
            FragmentNavigator.showFragment(transaction, fragment, target, code);

        transaction.commit();
    }

    /**
     * Stored under fragment code 20 with request code -1, which handleIntentExtras routes to
     * showSearchResults.
     */
    public static void start(Context context, String query, GlobalSearchTypeEnum type, String catName) {
        Bundle extras = new Bundle();
        extras.putString("extra_param_1", query);
        extras.putSerializable("extra_param_2", type);
        extras.putString("extra_param_3", catName);

        FragmentNavigator.openActivity(context, extras, 20, -1, GlobalSearchActivity.class);
    }

    /**
     * If a results fragment already exists, it is shown again and the new query, type and category
     * name are not used. Either way, the first bar is made visible and the timeline bar hidden.
     */
    private void showSearchResults(Fragment target, String query, GlobalSearchTypeEnum type,
                                   String categoryName, int code, boolean clear) {

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (clear)
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

        GlobalSearchResultsFragment fragment = (GlobalSearchResultsFragment)  fragmentManager.findFragmentByTag(GlobalSearchResultsFragment.TAG);
        if (fragment == null) {
            FragmentNavigator.addFragment(transaction, R.id.pages_container,
                    GlobalSearchResultsFragment.newInstance(query, type, categoryName),
                    GlobalSearchResultsFragment.TAG, target, code);
        }
        else
            FragmentNavigator.showFragment(transaction, fragment, target, code);

        transaction.commit();

        bottomBar.setVisibility(View.VISIBLE);
        bottomBarAlt.setVisibility(View.GONE);
    }

    /**
     * Stored under fragment code 19; all six values are strings and any of them may be null.
     */
    public static void startWithParams(Context context, String city, String time, String region, String country, String coordinates,
                                       String postId) {

        Bundle extras = new Bundle();
        extras.putString("extra_param_1", city);
        extras.putString("extra_param_2", time);
        extras.putString("extra_param_3", region);
        extras.putString("extra_param_4", country);
        extras.putString("extra_param_5", coordinates);
        extras.putString("extra_param_6", postId);

        FragmentNavigator.openActivity(context, extras, 19, -1, GlobalSearchActivity.class);
    }

    /**
     * The timeline is built as a GLOBAL_SEARCH feed and receives its arguments in a different
     * order: region, country, coordinates, time, city, postId. As with the other show methods, an
     * existing fragment is reused and the new arguments are ignored.
     */
    private void showFeedFragment(Fragment target, String city, String time, String region, String country,
                                   String coordinates, String postId, int code, boolean clear) {

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (clear)
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

        TimelineFragment fragment = (TimelineFragment)  fragmentManager.findFragmentByTag(TimelineFragment.TAG);
        if (fragment == null) {
            FragmentNavigator.addFragment(transaction, R.id.pages_container,
                    TimelineFragment.newInstance(TimelineFragment.FeedRequest.GLOBAL_SEARCH, region, country, coordinates, time, city, postId),
                    TimelineFragment.TAG, target, code);
        }
        else
            FragmentNavigator.showFragment(transaction, fragment, target, code);


        transaction.commit();
    }

    /**
     * Holds a single listener, so each call replaces the previous one.
     */
    @Override
    public void setFeedListener(FeedManager.FeedListener l) {
        feedListener = l;
    }

    /**
     * Returns false whenever the bottom sheet has not been created yet.
     */
    public boolean isPanelExpanded(SlidingUpPanelLayout panelLayout) {
        return postBottomSheet != null && postBottomSheet.isPanelExpanded(panelLayout);
    }

    /**
     * Does nothing for a null post or a post without tags. The tags are copied into an ArrayList
     * because putParcelableArrayListExtra requires that type.
     */
    @Override
    public void openPostTags(Post post) {

        if (post == null || !post.hasTags())
            return;

        ArrayList tags = new ArrayList<>();
        tags.addAll(post.getTags());

        Intent intent = new Intent(this, ViewAllTagsActivity.class);
        intent.putParcelableArrayListExtra("extra_param_1", tags);
        intent.putExtra("extra_param_2", true);

        startActivity(intent);
    }

    /**
     * Passing null restores the default back handling in onBackPressed.
     */
    public void setBackPressListener(BackPressListener listener) {
        backPressListener = listener;
    }

    /**
     * The feed skip is computed by TimelineHelper, with this activity passed along as its context.
     */
    @Override
    public int computeFeedSkip(Realm realm, TimelineFragment.FeedRequest request, boolean isRefresh) {
        return TimelineHelper.getFeedSkip(this, realm, request, isRefresh);
    }
}
