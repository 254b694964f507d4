/*
 * Hosts the app's home screen: a four-page pager (search 0, timeline 1, profile 2, chats 3) driven
 * by a bottom bar whose buttons and cross-fading icons follow the selected page. handleIntent
 * picks the starting tab from launch extras and notification types and stores it in the static
 * currentTab. onResume attaches the adapter and applies that tab, and onPageSelected then updates
 * selection, icon transitions, notification dots, analytics and the realm listener before
 * recording the new tab. The activity also serves as the timeline contract, lending fragments its
 * image loader, feed manager and post bottom sheet. It opens the post overlay, editor, tag list,
 * profiles and full-screen text, and results from those screens come back through
 * onActivityResult.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home;

import android.app.ActivityOptions;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Fade;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import io.realm.RealmObject;
import io.realm.Realm;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;

import rs.fensaria.highlanders_app.activities_and_fragments.ViewAllTagsActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_chat.ChatCreationFragment;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_create_post.CreatePostActivityMod;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.global_search.GlobalSearchFragment;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ProfileActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ProfileFragment;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ProfileNavigation;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.LandscapeMediaActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.PostOverlayActionActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineFragment;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineContract;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineHelper;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BackPressListener;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.base.PageCallbacks;
import rs.fensaria.highlanders_app.models.HLNotifications;
import rs.fensaria.highlanders_app.models.HLUser;
import rs.fensaria.highlanders_app.models.Post;
import rs.fensaria.highlanders_app.models.chat.ChatRoom;
import rs.fensaria.highlanders_app.services.SendFCMTokenService;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.realm.RealmUtils;
import rs.fensaria.highlanders_app.utility.image.DataUpdateListener;
import rs.fensaria.highlanders_app.utility.image.EventBus;
import rs.fensaria.highlanders_app.utility.image.FeedManager;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;
import rs.fensaria.highlanders_app.utility.image.NotificationDotHelper;
import rs.fensaria.highlanders_app.utility.image.PostBottomSheet;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import rs.fensaria.highlanders_app.widgets.HLViewPagerNoScroll;

import us.highlanders.app.R;

public class HomeActivity extends BaseActivity
        implements View.OnClickListener,
        PageCallbacks,
        ViewPager.OnPageChangeListener,
        ServerResponseListener,
        ServerMessageListener,
        GestureDetector.OnGestureListener,
        TimelineContract,
        NotificationDotHelper.NotificationDotListener {

    /**
     * Static, so every HomeActivity instance shares it, and other classes read it through
     * getCurrentTab. It is -1 until handleIntent or onPageSelected assigns it. onPageSelected
     * reads it as the previous tab and overwrites it only at the end.
     */
    private static int currentTab = -1;
    private View rootView;
    private View bottomBar;
    private View timelineButton;
    private View profileButton;
    private View chatsButton;
    private View searchButton;
    private ImageView timelineIcon;
    private ImageView profileIcon;
    private ImageView chatsIcon;
    private ImageView searchIcon;
    /**
     * These are reassigned whenever updateTabIcons swaps an icon's image resource, so they always
     * refer to the drawable currently shown; a drawable kept from before a swap no longer animates
     * the visible icon.
     */
    private TransitionDrawable timelineIconDrawable;
    private TransitionDrawable profileIconDrawable;
    private TransitionDrawable chatsIconDrawable;
    private TransitionDrawable searchIconDrawable;
    private ImageView mainActionButton;
    private View notificationDot;
    private View chatNotificationDot;

    private HLViewPagerNoScroll pager;
    private HomePagerAdapter pagerAdapter;
    private PostBottomSheet postBottomSheet;
    private ImageLoader imageLoader;
    private FeedManager feedManager;
    private NotificationDotHelper notificationDotHelper;

    private FeedManager.FeedUpdate feedUpdate;
    private FeedManager.FeedListener feedListener;
    /**
     * Weak references to the fragments the adapter builds. They stay null until getItem runs for
     * that page and can clear later, so every use checks both the reference and get().
     */
    private WeakReference<TimelineFragment> timelineFragment;
    private WeakReference<ProfileFragment> profileFragment;
    private WeakReference<ChatCreationFragment> chatFragment;
    /**
     * Set through setPosition. getItemCount returns it and getPostCount returns it plus one, so
     * the default 1 yields 1 and 2.
     */
    private int selectedTab = 1;
    /**
     * Stays null until a fragment calls setLastPostPosition.
     */
    private Integer lastPostPosition = null;
    /**
     * The two flags carry a "start on profile/chats" request from handleIntent to setupBottomBar,
     * which clears the flag it uses.
     */
    private boolean showProfileTab = false;
    private boolean showChatTab = false;
    private BackPressListener backPressListener;

    /**
     * Creates the sheet only once, but binds it to rootView on every call.
     */
    private void setupPostBottomSheet() {
        if (postBottomSheet == null) {
            postBottomSheet = new PostBottomSheet(this);
        }

        postBottomSheet.bindViews(rootView);
    }

    public static int getCurrentTab() {
        return currentTab;
    }

    /**
     * Request code 7 makes onActivityResult push the pending feed update when the editor returns.
     */
    private void openCreatePost() {
        Intent intent = new Intent(this, CreatePostActivityMod.class);
        startActivityForResult(intent, 7);
    }

    /**
     * Sends whatever update refresh last built; that is null if refresh has not run yet.
     */
    private void dispatchFeedUpdate() {
        if (feedListener != null)
            feedListener.onFeedUpdate(feedUpdate);
    }

    /**
     * Back press does not leave directly: only the snack's action button calls finish.
     */
    private void showExitSnack() {
        showSnackWithAction(R.string.action_exit_snack, R.string.action_leave, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * The chats dot is hidden while the chats tab (3) is the target, because that tab shows the
     * messages itself. On any other tab it appears only for a valid user with unread messages, and
     * in every other case it is hidden.
     */
    private void updateNotificationDot(int newTab) {
        if (newTab == 3) {
            chatNotificationDot.setVisibility(View.GONE);
            return;
        }

        if (currentUser.isValid() && ChatRoom.Companion.areThereUnreadMessages(null, currentUserId)) {
            chatNotificationDot.setVisibility(View.VISIBLE);
            return;
        }

        chatNotificationDot.setVisibility(View.GONE);
    }


    // PAGER ADAPTER
    private class HomePagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The page count is the same for guests and logged-in users. Guests are kept on search by
         * the tab logic, not by a smaller adapter.
         */
        @Override
        public int getCount() {
            // guest and logged-in
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            // Stays null only for a position outside 0 to 3. Pages 1 to 3 return directly from
            // their cases.
            Fragment fragment = null;

            switch (position) {
                case 0:
                    // GLOBAL SEARCH
                    fragment = GlobalSearchFragment.newInstance();
                    break;
                case 1:
                    // TIMELINE
                    currentUserId = RealmUtils.checkUserId(currentUserId);
                    currentUser = RealmUtils.checkUser(currentUserId, currentUser);

                    TimelineFragment.FeedRequest feedRequest;
                    String description = null;
                    // A valid user gets the personal TIMELINE feed. A guest gets the GUEST feed
                    // with the description "publicposts"; e.g. with no logged-in user, the request
                    // is GUEST and the description is "publicposts".
                    if (currentUser.isValid()) {
                        feedRequest = TimelineFragment.FeedRequest.TIMELINE;
                    } else {
                        feedRequest = TimelineFragment.FeedRequest.GUEST;
                        description = "publicposts";
                    }

                    timelineFragment = new WeakReference<>(TimelineFragment.newInstance(feedRequest, null, null,
                            null, null, description, null));
                    return timelineFragment.get();
                case 2:
                    // PROFILE
                    currentUserId = RealmUtils.checkUserId(currentUserId);
                    currentUser = RealmUtils.checkUser(currentUserId, currentUser);

                    // The fragment is built for the current user's profile type, with no id and 2
                    // as its last argument.
                    profileFragment = new WeakReference<>(ProfileFragment.newInstance(currentUser.getProfileType(),
                            null, 2));
                    return profileFragment.get();
                case 3:
                    // CHATS AND CREATION
                    currentUserId = RealmUtils.checkUserId(currentUserId);
                    currentUser = RealmUtils.checkUser(currentUserId, currentUser);

                    chatFragment = new WeakReference<>(ChatCreationFragment.newInstance());
                    return chatFragment.get();
            }
            return fragment;
        }
    }


    // PUBLIC

    public PostBottomSheet getPostBottomSheet() {
        return postBottomSheet;
    }

    /**
     * Passes isNew=false, so only currentTab and the tab flags are set here. The pager has no
     * adapter yet, and onResume applies the tab later.
     */
    protected void handleLaunchIntent() {
        Intent launchIntent = getIntent();
        handleIntent(launchIntent, false);
    }

    /**
     * Reuses one receiver across onStart calls and points it at this activity each time.
     */
    protected void registerMessageReceiver() {
        if (serverMessageReceiver == null) {
            serverMessageReceiver = new ServerMessageReceiver();
        }

        serverMessageReceiver.setListener(this);
    }

    /**
     * Returns null for a guest, meaning any user whose realm object is not valid after the
     * re-check.
     */
    @Override
    public String getCurrentUserId() {
        currentUserId = RealmUtils.checkUserId(currentUserId);
        currentUser = RealmUtils.checkUser(currentUserId, currentUser);

        if (currentUser.isValid()) {
            return currentUser.getId();
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return selectedTab;
    }

    @Override
    public int getPostCount() {
        return selectedTab + 1;
    }

    @Override
    public ImageLoader getImageLoader() {
        // onCreate already creates a loader, so this lazy path only matters if something calls it
        // before onCreate.
        if (imageLoader == null) {
            imageLoader = new ImageLoader();
        }
        return imageLoader;
    }

    @Override
    public FeedManager getFeedManager() {
        return feedManager;
    }

    /**
     * Passes no panel layout; the sheet decides what a null layout means.
     */
    @Override
    public boolean isPostSheetExpanded() {
        return isPostSheetExpanded(null);
    }

    @Override
    public void collapsePostSheet() {
        if (postBottomSheet != null) {
            postBottomSheet.collapseSheet();
        }
    }

    @Override
    public Integer getLastPostPosition() {
        return lastPostPosition;
    }

    /**
     * Callers get the bottom bar view, not the inflated root layout.
     */
    @Override
    public View getRootView() {
        return bottomBar;
    }

    /**
     * Only builds the update. It reaches the feed listener later, when a request-code 3 or 7
     * result arrives.
     */
    @Override
    public void refresh() {
        feedUpdate = feedManager.createUpdate();
    }

    @Override
    public View getNotificationDot() {
        return notificationDot;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request codes match the launches in this class: 3 is the post overlay from openCommentOverlay,
        // 7 the post editor, and 11 leads to a profile reload.
        switch (requestCode) {
            case 7:
            case 3:
                dispatchFeedUpdate();
                break;
            // Result code 9 is accepted and deliberately does nothing.
            case 9:
                break;
            case 11:
                // The profile reloads only while the profile tab is showing and its fragment is
                // still alive and reports it is ready. It refreshes the profile type first so that
                // a changed type is used for the reload.
                if (currentTab == 2 && profileFragment != null) {
                    ProfileFragment fragment = profileFragment.get();
                    if (fragment != null && fragment.isReadyForRefresh()) {
                        fragment.setProfileType(currentUser.getProfileType());
                        fragment.loadData(ProfileFragment.ProfileFragmentAction.PROFILE, null);
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // A registered listener takes back handling over completely, and the exit snack is not
        // shown.
        if (backPressListener != null) {
            backPressListener.onBackPressed();
            return;
        }

        showExitSnack();
    }


    /**
     * An open timeline overlay consumes the first click: the tap closes it and no navigation
     * happens.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        // check current fragment first
        if (timelineFragment != null && timelineFragment.get() != null &&
                timelineFragment.get().hasOverlayOpen()) {
            timelineFragment.get().closeOverlay();
            return;
        }

        // When actions are blocked for the current user, tab changes and the create button are
        // ignored.
        if (AppUtils.isActionBlocked(this, currentUser)) {
            return;
        }

        switch (id) {
            // Moving the pager triggers onPageSelected, which does the icon, dot and analytics
            // work; if the page is already current, nothing is triggered.
            case R.id.bottom_global_search:
                pager.setCurrentItem(0);
                return;
            case R.id.bottom_timeline:
                pager.setCurrentItem(1);
                return;
            case R.id.bottom_profile:
                pager.setCurrentItem(2);
                return;
            case R.id.bottom_chats:
                pager.setCurrentItem(3);
                return;
            case R.id.main_action_btn:
                openCreatePost();
                return;
        }
    }

    /**
     * Order matters here. rootView must exist before setupPostBottomSheet binds to it.
     * handleLaunchIntent must run before setupBottomBar, which reads the tab flags it sets. The
     * adapter is created but only attached in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = LayoutInflater.from(this).inflate(R.layout.activity_home, null, false);
        setContentView(rootView);
        setRootContent(R.id.root_content);

        // transition
        if (AppUtils.hasLollipop()) {
            // The fade is used as the window's exit transition when this screen launches another
            // activity, including the shared-element launch in showMessage.
            getWindow().setExitTransition(new Fade());
        }

        feedManager = new FeedManager();
        imageLoader = new ImageLoader();
        notificationDotHelper = new NotificationDotHelper(this, this);
        bottomBar = findViewById(R.id.bottom_bar);
        pager = findViewById(R.id.pager);
        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
        pager.addOnPageChangeListener(this);
        setupPostBottomSheet();
        handleLaunchIntent();
        setupBottomBar(bottomBar);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Unlike the launch intent, a new intent moves the pager right away because the adapter is
        // already attached.
        handleIntent(intent, true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing the dot helper and unregistering the sheet are undone by the matching calls in
        // onResume.
        if (notificationDotHelper != null) {
            notificationDotHelper.pause();
        }

        if (postBottomSheet != null) {
            postBottomSheet.unregister();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // After a pause the realm user can be invalid. The id is reread from storage only when the
        // cached id is also unusable, and then the user is reloaded from realm.
        if (!RealmObject.isValid(currentUser)) {
            if (!RealmUtils.isValidUserId(currentUserId)) {
                currentUserId = RealmUtils.readUserId();
            }
            currentUser = new HLUser().readUser(realm);
        }

        if (notificationDotHelper != null) {
            notificationDotHelper.resume();
        }

        // The adapter is attached on every resume and the shared static tab is reapplied. Changing
        // the page here calls onPageSelected, which syncs the bottom bar.
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(currentTab);

        if (postBottomSheet != null) {
            postBottomSheet.register();
        }

        // Both dots are recomputed on resume, because unread chats or notifications may have
        // changed while the activity was hidden.
        updateNotificationDot(currentTab);
        NotificationDotHelper.updateNotificationDot(notificationDot, currentUser.isValid());
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 2000);

        // Reports the tap as consumed.
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The token service is started on every onStart, not only on the first launch.
        SendFCMTokenService.start(getApplicationContext());
        registerMessageReceiver();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);

    }

    // PRIVATE

    private void setupBottomBar(View bottomBar) {
        if (bottomBar != null) {
            // timeline
            timelineButton = bottomBar.findViewById(R.id.bottom_timeline);
            timelineButton.setOnClickListener(this);
            // profile
            profileButton = bottomBar.findViewById(R.id.bottom_profile);
            profileButton.setOnClickListener(this);

            // chat rooms
            chatsButton = bottomBar.findViewById(R.id.bottom_chats);
            chatsButton.setOnClickListener(this);

            // search
            searchButton = bottomBar.findViewById(R.id.bottom_global_search);
            searchButton.setOnClickListener(this);

            // icons
            timelineIcon = bottomBar.findViewById(R.id.icon_timeline);
            timelineIconDrawable = (TransitionDrawable) timelineIcon.getDrawable();
            // With cross-fade on, the first layer fades out while the second fades in, instead of
            // the second simply being drawn over the first.
            timelineIconDrawable.setCrossFadeEnabled(true);

            profileIcon = bottomBar.findViewById(R.id.icon_profile);
            profileIconDrawable = (TransitionDrawable) profileIcon.getDrawable();
            profileIconDrawable.setCrossFadeEnabled(true);

            chatsIcon = bottomBar.findViewById(R.id.icon_chats);
            chatsIconDrawable = (TransitionDrawable) chatsIcon.getDrawable();
            chatsIconDrawable.setCrossFadeEnabled(true);

            searchIcon = bottomBar.findViewById(R.id.icon_global_search);
            searchIconDrawable = (TransitionDrawable) searchIcon.getDrawable();
            searchIconDrawable.setCrossFadeEnabled(true);
            // A valid user starts on the timeline unless a flag asks for another tab; profile wins
            // if both flags are set, and the used flag is cleared. A guest starts on search with
            // the dark icon set. A duration of 0 snaps the icon to its selected state with no
            // animation.
            if (currentUser.isValid()) {
                if (!showProfileTab && !showChatTab) {
                    timelineButton.setSelected(true);
                    timelineIconDrawable.startTransition(0);
                } else {
                    if (showProfileTab) {
                        profileButton.setSelected(true);
                        updateTabIcons(false, 2);
                        showProfileTab = false;
                    } else {
                        chatsButton.setSelected(true);
                        updateTabIcons(true, 3);
                        showChatTab = false;
                    }
                }
            } else {
                searchButton.setSelected(true);
                updateTabIcons(true, 0);
            }

            // main action
            mainActionButton = bottomBar.findViewById(R.id.main_action_btn);
            mainActionButton.setOnClickListener(this);

            // notifications and chats indicators
            notificationDot = bottomBar.findViewById(R.id.notification_dot);
            chatNotificationDot = bottomBar.findViewById(R.id.notification_dot_chat);
        }
    }


    // CONTRACT


    @Override
    public BaseActivity getBaseActivity() {
        return HomeActivity.this;
    }

    @Override
    public void setLastPostPosition(int position) {
        this.lastPostPosition = position;
    }

    /**
     * Syncs the bottom bar with a page change. Pages 0 and 3 use the dark icon set and pages 1 and
     * 2 the light one. A move between sets swaps all icons through updateTabIcons; a move within a
     * set only reverses the old tab's icon over 100 ms. The new tab's icon then animates over 200
     * ms. Example: from timeline (1) to chats (3), all icons turn dark, then the chats icon
     * animates.
     */
    @Override
    public void onPageSelected(int position) {
        // Both visibility flags are reset first, and only the branch for the tab now shown sets
        // its own flag back to true.
        HLApp.profileVisible = false;
        HLApp.chatRoomsVisible = false;

        updateNotificationDot(position);
        NotificationDotHelper.updateNotificationDot(notificationDot, currentUser.isValid());

        // on tab changed, clear the current listener
        EventBus.RealmManagerHolder.getInstance(HomeActivity.this).setListener((DataUpdateListener) null);

        switch (position) {
            case 0:
                AnalyticsTracker.trackScreen(this, "GlobalSearch");

                switch (currentTab) {
                    case 1: updateTabIcons(true, position); break;
                    case 2: updateTabIcons(true, position); break;
                    case 3: chatsIconDrawable.reverseTransition(100); break;
                }

                searchButton.setSelected(true);
                searchIconDrawable.startTransition(200);
                timelineButton.setSelected(false);
                profileButton.setSelected(false);
                chatsButton.setSelected(false);
                break;
            case 1:
                AnalyticsTracker.trackScreen(this, "TimelineFeed");

                switch (currentTab) {
                    case 0: updateTabIcons(false, position); break;
                    case 2: profileIconDrawable.reverseTransition(100); break;
                    case 3: updateTabIcons(false, position); break;
                }

                timelineButton.setSelected(true);
                timelineIconDrawable.startTransition(200);
                profileButton.setSelected(false);
                chatsButton.setSelected(false);
                searchButton.setSelected(false);
                break;
            case 2:
                HLApp.profileVisible = true;

                NotificationDotHelper.updateNotificationDot(notificationDot, currentUser.isValid());

                AnalyticsTracker.trackScreen(this, "MePage");

                switch (currentTab) {
                    case 0: updateTabIcons(false, position); break;
                    case 1: timelineIconDrawable.reverseTransition(100); break;
                    case 3: updateTabIcons(false, position); break;
                }

                profileButton.setSelected(true);
                profileIconDrawable.startTransition(200);
                timelineButton.setSelected(false);
                chatsButton.setSelected(false);
                searchButton.setSelected(false);

                if (profileFragment != null) {
                    ProfileFragment fragment = profileFragment.get();
                }

                // Notifications and notification requests are fetched only when the user is not
                // acting as an interest. This activity receives the server callbacks.
                if (!currentUser.isActingAsInterest()) {
                    /*
                     retrieve the latest notifications
                     */
                    HLNotifications.getInstance().callForNotifications(HomeActivity.this, HomeActivity
                            .this, currentUser.getId(), false);
                    /*
                     and the notification requests
                      */
                    HLNotifications.getInstance().callForNotifRequests(HomeActivity.this, HomeActivity
                            .this, currentUser.getId(), false);
                }
                break;
            case 3:
                // clear pending chat notifications
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(103);
                }
                HLApp.chatRoomsVisible = true;

                chatNotificationDot.setVisibility(View.GONE);
                AnalyticsTracker.trackScreen(this, "ChatRoomsView");

                if (chatFragment != null && chatFragment.get() != null) {
                    EventBus.RealmManagerHolder.getInstance(HomeActivity.this).setListener(chatFragment.get());
                }

                switch (currentTab) {
                    case 0: searchIconDrawable.reverseTransition(100); break;
                    case 1: updateTabIcons(true, position); break;
                    case 2: updateTabIcons(true, position); break;
                }

                chatsButton.setSelected(true);
                chatsIconDrawable.startTransition(200);
                timelineButton.setSelected(false);
                profileButton.setSelected(false);
                searchButton.setSelected(false);
                break;
        }
        // Assigned last so every switch above still sees the previous tab.
        currentTab = position;
    }

    /**
     * Request code 3 sends the pending feed update when the overlay closes. The post id travels in
     * "extra_param_1".
     */
    @Override
    public void openCommentOverlay(String postId) {
        Intent postOverlay = new Intent(this, PostOverlayActionActivity.class);
        postOverlay.putExtra("extra_param_1", postId);
        startActivityForResult(postOverlay, 3);
    }

    @Override
    public void setPosition(int position) {
        selectedTab = position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onServerError(int requestCode, int errorCode) {

    }

    @Override
    public void onRequestFailed(int requestCode) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * Posts that are null or have no tags are ignored. The tags are copied into an ArrayList
     * because the parcelable list extra needs one.
     */
    @Override
    public void openPostTags(Post post) {
        if (post == null || !post.hasTags()) {
            return;
        }

        // collect all the post's tags
        ArrayList tags = new ArrayList<>();
        tags.addAll(post.getTags());

        // and finally we show on activity
        Intent tagListIntent = new Intent(this, ViewAllTagsActivity.class);
        tagListIntent.putParcelableArrayListExtra("extra_param_1", tags);
        // The tag list screen also receives true under "extra_param_2".
        tagListIntent.putExtra("extra_param_2", true);
        startActivity(tagListIntent);
    }

    @Override
    public void onServerResponse(int requestCode, JSONArray successResponse) {
        if (successResponse != null && successResponse.length() == 0) {
        }
    }

    /**
     * On Lollipop and later the text opens with a shared-element animation from the given view,
     * named "landscape". Older versions get a plain start with the transition animation turned
     * off.
     */
    @Override
    public void showMessage(String message, View view) {
        Intent fullScreenText = new Intent(this, LandscapeMediaActivity.class);
        fullScreenText.putExtra("extra_param_1", message);

        if (AppUtils.hasLollipop()) {
            Bundle options = ActivityOptions.makeSceneTransitionAnimation(this, view, "landscape").toBundle();
            startActivity(fullScreenText, options);
        } else {
            startActivity(fullScreenText);
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void setFeedListener(FeedManager.FeedListener listener) {
        this.feedListener = listener;
    }

    /**
     * Replaces every icon with its dark or light transition drawable and reloads the matching
     * field, because the old drawable is no longer shown. It then turns on cross-fade for all four
     * and snaps only the pageIndex icon to its selected state. Does nothing without a bottom bar.
     */
    private void updateTabIcons(boolean transitionToDark, int pageIndex) {
        if (bottomBar == null) {
            return;
        }

        // swap every icon to the dark or the light variant
        if (timelineIcon != null) {
            timelineIcon.setImageResource( transitionToDark ? R.drawable.transition_timeline_black :
                    R.drawable.transition_timeline);
            timelineIconDrawable = (TransitionDrawable) timelineIcon.getDrawable();
        }

        if (profileIcon != null) {
            profileIcon.setImageResource( transitionToDark ? R.drawable.transition_aboutme_black_2 :
                    R.drawable.transition_aboutme_2);
            profileIconDrawable = (TransitionDrawable) profileIcon.getDrawable();
        }

        if (chatsIcon != null) {
            chatsIcon.setImageResource( transitionToDark ? R.drawable.transition_chats_black :
                    R.drawable.transition_chats);
            chatsIconDrawable = (TransitionDrawable) chatsIcon.getDrawable();
        }

        if (searchIcon != null) {
            searchIcon.setImageResource( transitionToDark ? R.drawable.transition_global_search_black :
                    R.drawable.transition_global_search);
            searchIconDrawable = (TransitionDrawable) searchIcon.getDrawable();
        }

        // setImageResource gives each icon a new drawable, so cross-fade is switched on again for
        // all four, not only for the page being selected.
        switch (pageIndex) {
            case 0:
                timelineIconDrawable.setCrossFadeEnabled(true);
                profileIconDrawable.setCrossFadeEnabled(true);
                chatsIconDrawable.setCrossFadeEnabled(true);
                searchIconDrawable.setCrossFadeEnabled(true);
                searchIconDrawable.startTransition(0);
                break;
            case 1:
                timelineIconDrawable.setCrossFadeEnabled(true);
                timelineIconDrawable.startTransition(0);
                profileIconDrawable.setCrossFadeEnabled(true);
                chatsIconDrawable.setCrossFadeEnabled(true);
                searchIconDrawable.setCrossFadeEnabled(true);
                break;
            case 2:
                timelineIconDrawable.setCrossFadeEnabled(true);
                profileIconDrawable.setCrossFadeEnabled(true);
                profileIconDrawable.startTransition(0);
                chatsIconDrawable.setCrossFadeEnabled(true);
                searchIconDrawable.setCrossFadeEnabled(true);
                break;
            case 3:
                timelineIconDrawable.setCrossFadeEnabled(true);
                profileIconDrawable.setCrossFadeEnabled(true);
                chatsIconDrawable.setCrossFadeEnabled(true);
                chatsIconDrawable.startTransition(0);
                searchIconDrawable.setCrossFadeEnabled(true);
                break;
        }
    }

    /**
     * Returns false when no sheet exists. Otherwise the sheet decides, using the given layout,
     * which may be null.
     */
    public boolean isPostSheetExpanded(SlidingUpPanelLayout panelLayout) {
        return postBottomSheet != null && postBottomSheet.isPanelExpanded(panelLayout);
    }

    @Override
    public void openPostOptions(String postId, boolean opened) {
        // Calls made before the sheet exists are dropped.
        if (postBottomSheet != null) {
            postBottomSheet.bindPost(postId, opened);
        }
    }

    /**
     * Invalid ids are ignored. The user's own id switches to the profile tab inside this activity.
     * Any other id opens ProfileActivity with request 1, as an unclaimed interest if claimed is
     * true and as a non-friend otherwise.
     */
    @Override
    public void openProfile(String userId, boolean claimed) {
        if (!AppUtils.isStringValid(userId)) {
            return;
        }

        if (userId.equals(currentUser.getId())) {
            pager.setCurrentItem(2);
        } else {
            ProfileNavigation.RelationType type = claimed ?
                    ProfileNavigation.RelationType.INTEREST_NOT_CLAIMED :
                    ProfileNavigation.RelationType.NOT_FRIEND;
            ProfileActivity.startWithRelation(this, type, userId, 1);
        }
    }

    /**
     * Turns a notification type into "extra_param_1" on the intent itself, so later reads of the
     * intent see it. Example: "notification_chat" with isNew=false gives extra 3, so currentTab
     * becomes 3 and showChatTab is set again for setupBottomBar. With isNew=true and
     * "notification_generic", the pager moves straight to 2.
     */
    private void handleIntent(Intent intent, boolean isNew) {
        if (intent == null)
            return;

        /*
         Selects the tab to show, also depending on the notification type received.
         */
        if (intent.hasExtra("notification_received")) {
            String notificationType = intent.getStringExtra("notification_received");

            if (AppUtils.isStringValid(notificationType)) {
                switch (notificationType) {
                    case "notification_generic":
                        showProfileTab = true;
                        break;
                    case "notification_chat_unsent_messages":
                    case "notification_chat":
                        showChatTab = true;
                        break;
                }
            }
        }

        // The flags are cleared right after being copied into the extra, so the branches below
        // take the tab from the extra alone.
        if (showProfileTab) {
            intent.putExtra("extra_param_1", 2);
            showProfileTab = false;
        } else if (showChatTab) {
            intent.putExtra("extra_param_1", 3);
            showChatTab = false;
        }

        /*
         - app is launched with intent, and active page is saved
         */
        if (isNew) {
            pager.setCurrentItem(intent.getIntExtra("extra_param_1", 1));
        } else if (intent.hasExtra("extra_param_1")) {
            // Re-setting the flag lets setupBottomBar highlight the profile or chats button that
            // matches the restored tab.
            currentTab = intent.getIntExtra("extra_param_1", 1);
            if (currentTab == 2) {
                showProfileTab = true;
            } else if (currentTab == 3) {
                showChatTab = true;
            }
        } else {
            // With no tab extra, a guest always lands on search (0) and a valid user on the
            // timeline (1), because the flags were just cleared.
            if (!currentUser.isValid()) {
                currentTab = 0;
            } else if (showProfileTab) {
                currentTab = 2;
            } else if (showChatTab) {
                currentTab = 3;
            } else {
                // Default to timeline
                currentTab = 1;
            }
        }
    }

    /**
     * While set, the listener receives every back press; pass null to bring back the exit snack.
     */
    public void setBackPressListener(BackPressListener listener) {
        this.backPressListener = listener;
    }

    /**
     * The skip count for the feed is computed by TimelineHelper from this activity, the realm, the
     * request type and whether this is a refresh.
     */
    @Override
    public int computeFeedSkip(Realm realm, TimelineFragment.FeedRequest feedRequest, boolean isRefresh) {
        return TimelineHelper.getFeedSkip(this, realm, feedRequest, isRefresh);
    }
}
