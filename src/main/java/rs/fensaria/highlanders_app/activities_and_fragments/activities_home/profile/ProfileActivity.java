/*
 * Hosts the profile area's screens as fragments stacked in one container. The first screen comes
 * from the fragment code and string extras that the static start methods pack into the launch
 * intent. Fragments then navigate through the callback interfaces this activity implements: each
 * open method forwards to a private show method, which builds one transaction, sets slide
 * animations, adds or reuses a fragment under its tag and commits. The activity also owns the feed
 * manager, image loader and notification helper that fragments fetch through getters. It routes
 * back presses and activity results to a screen here or back to HomeActivity.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import org.json.JSONArray;

import rs.fensaria.highlanders_app.activities_and_fragments.ViewAllTagsActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.HomeActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.notifications.NotificationsFragment;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.PostOverlayActionActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineContract;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineFragment;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineHelper;
import rs.fensaria.highlanders_app.base.BackPressListener;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.PageCallbacks;
import rs.fensaria.highlanders_app.models.GenericUserFamilyRels;
import rs.fensaria.highlanders_app.models.HLPosts;
import rs.fensaria.highlanders_app.models.HLUser;
import rs.fensaria.highlanders_app.models.Post;
import rs.fensaria.highlanders_app.models.enums.SearchTypeEnum;
import rs.fensaria.highlanders_app.utility.FragmentNavigator;
import rs.fensaria.highlanders_app.utility.image.FeedManager;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;
import rs.fensaria.highlanders_app.utility.image.NotificationDotHelper;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;

import us.highlanders.app.R;

/**
 * Most interface methods here forward to a show method or to the timeline fragment's feed
 * controller; a few answer with fixed values, such as null views, or with the page counter kept in
 * pageIndex.
 */
public class ProfileActivity extends BaseActivity implements View.OnClickListener, ServerMessageListener,
        ProfileFragment.ProfileCallbacks, ProfileActionHandler, ServerResponseListener, TimelineContract,
        PageCallbacks, NotificationsFragment.HostProvider, NotificationDotHelper.NotificationDotListener {

    /**
     * Image loader handed to fragments through getImageLoader, which builds it on demand while it
     * is still null.
     */
    private ImageLoader stateHolder;
    /**
     * Single feed manager for this activity; refresh draws update tokens from it and
     * getFeedManager hands it to fragments.
     */
    private FeedManager loader;
    /**
     * Token from the latest refresh call, null until refresh has run; handed to loaderListener
     * when the comment overlay returns.
     */
    private FeedManager.FeedUpdate loaderToken;
    /**
     * Only one listener is held; each setFeedListener call replaces the previous one, so only the
     * most recently registered fragment hears feed updates.
     */
    private FeedManager.FeedListener loaderListener;
    /**
     * When non-null, this listener receives every back press instead of the fragment back stack.
     */
    private BackPressListener backPressHandler;
    /**
     * Notification dot helper built in onCreate, with this activity passed as both constructor
     * arguments; getHelper returns null if asked before onCreate.
     */
    private NotificationDotHelper presenter;
    /**
     * Counter read by getItemCount and, plus one, by getPostCount; starting at 1, the two report 1
     * and 2 until setPosition changes it.
     */
    private int pageIndex = 1;
    /**
     * Taken once when the activity object is constructed and used for every transaction and tag
     * lookup below, so all screens share one back stack.
     */
    private FragmentManager fragmentManager = getSupportFragmentManager();


    /**
     * Fragment code 0 makes handleIntentExtras call showPage without animation and with no list
     * name.
     */
    public static void startProfile(Context context) {

        FragmentNavigator.openActivity(context, new Bundle(), 0, -1, ProfileActivity.class);
    }

    /**
     * Fragment code 6 opens the tag list without animation and with no list name.
     */
    public static void startWithFeed(Context context) {

        FragmentNavigator.openActivity(context, new Bundle(), 6, -1, ProfileActivity.class);
    }

    /**
     * Passes a null bundle; fragment code 26 leads handleIntentExtras to the notifications screen,
     * which reads no extras.
     */
    public static void startWithTimeline(Context context) {

        FragmentNavigator.openActivity(context, null, 26, -1, ProfileActivity.class);
    }

    /**
     * The three strings travel as extra_param_1 to extra_param_3 and are read back in that order
     * in case 3, which shows the interests screen for that user.
     */
    public static void startWithUsers(Context context, String userId, String screenName, String avatar) {

        Bundle bundle = new Bundle();

        bundle.putString("extra_param_1", userId);
        bundle.putString("extra_param_2", screenName);
        bundle.putString("extra_param_3", avatar);

        FragmentNavigator.openActivity(context, bundle, 3, -1, ProfileActivity.class);
    }

    /**
     * Case 7 reads the same three slots and opens similar interests in SIMILAR mode, sliding in
     * from the right.
     */
    public static void startWithSimilar(Context context, String userId, String screenName, String avatar) {

        Bundle bundle = new Bundle();

        bundle.putString("extra_param_1", userId);
        bundle.putString("extra_param_2", screenName);
        bundle.putString("extra_param_3", avatar);

        FragmentNavigator.openActivity(context, bundle, 7, -1, ProfileActivity.class);
    }

    /**
     * Shares fragment code 2 with startWithCommunity, so these three strings land in the userId,
     * name and avatar arguments of showInnerCircle; no extra_param_4 is set, so fromDiary stays
     * false.
     */
    public static void startWithTags(Context context, String tagRelationship, String ucId, String userId) {

        Bundle bundle = new Bundle();

        bundle.putString("extra_param_1", tagRelationship);
        bundle.putString("extra_param_2", ucId);
        bundle.putString("extra_param_3", userId);

        FragmentNavigator.openActivity(context, bundle, 2, -1, ProfileActivity.class);
    }

    /**
     * Case 8 reads the three slots and opens the followers screen for that id.
     */
    public static void startWithFollowers(Context context, String userId, String screenName, String avatar) {

        Bundle bundle = new Bundle();

        bundle.putString("extra_param_1", userId);
        bundle.putString("extra_param_2", screenName);
        bundle.putString("extra_param_3", avatar);

        FragmentNavigator.openActivity(context, bundle, 8, -1, ProfileActivity.class);
    }

    /**
     * extra_param_4 carries the flag that case 2 passes to the inner circle fragment as fromDiary;
     * when it is absent, case 2 uses false.
     */
    public static void startWithCommunity(Context context, String userId, String screenName, String avatar, boolean diaryInstance) {

        Bundle bundle = new Bundle();

        bundle.putString("extra_param_1", userId);
        bundle.putString("extra_param_2", screenName);
        bundle.putString("extra_param_3", avatar);
        bundle.putBoolean("extra_param_4", diaryInstance);

        FragmentNavigator.openActivity(context, bundle, 2, -1, ProfileActivity.class);
    }

    /**
     * The relation type is stored as a Serializable and position as an int. Case 5 hands position
     * to showProfile as its relCode, so a launch from here can carry any value, while openRelation
     * always uses 2.
     */
    public static void startWithRelation(Context context, ProfileNavigation.RelationType relationType, String userId, int position) {

        Bundle bundle = new Bundle();

        bundle.putSerializable("extra_param_1", relationType);
        bundle.putString("extra_param_2", userId);
        bundle.putInt("extra_param_3", position);

        FragmentNavigator.openActivity(context, bundle, 5, -1, ProfileActivity.class);
    }

    /**
     * Case 1 reads the three strings back and passes them to showMembers in the same order.
     */
    public static void startWithMembers(Context context, String firstScreenName, String secondScreenName, String secondAvatarPath) {

        Bundle bundle = new Bundle();

        bundle.putString("extra_param_1", firstScreenName);
        bundle.putString("extra_param_2", secondScreenName);
        bundle.putString("extra_param_3", secondAvatarPath);

        FragmentNavigator.openActivity(context, bundle, 1, -1, ProfileActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(LayoutInflater.from(this).inflate(R.layout.activity_profile, null, false));

        // Both ids belong to activity_profile, which setContentView has just installed.
        setRootContent(R.id.root_content);

        setProgressIndicator(R.id.generic_progress_indicator);

        // Created here and again lazily in getImageLoader, so callers get an instance even if
        // they ask before this point.
        stateHolder = new ImageLoader();
        loader = new FeedManager();

        presenter = new NotificationDotHelper(this, this);

        // Runs after the helpers above are built, because the fragment chosen here may ask for the
        // feed manager, image holder or notification helper at once. A recreated activity gets its
        // pages back from the fragment manager.
        if (savedInstanceState == null)
            handleIntentExtras();
    }

    @Override
    protected void onDestroy() {

        // HLPosts is reached through a shared instance, so diary and global-search settings made
        // while this activity was open are reset before it goes away; otherwise the next user of
        // that instance would see them.
        HLPosts.getInstance().resetPropertiesForDiaryOrGlobalSearch();

        super.onDestroy();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on each start, so the receiver points at this activity again after it was stopped
        // and restarted.
        registerMessageReceiver();
    }

    /**
     * Uses the receiver field inherited from BaseActivity, creating it only the first time, and
     * sets this activity as its message listener.
     */
    protected void registerMessageReceiver() {

        if(serverMessageReceiver == null){
            serverMessageReceiver = new ServerMessageReceiver();
        }

        serverMessageReceiver.setListener(this);
    }

    @Override
    public String getCurrentUserId() {

        // Reads the inherited currentUser; a null user would throw here.
        return currentUser.getUserId();
    }

    /**
     * Runs only on a fresh start. The fragment code picks the first screen, and the request code
     * is passed on to that screen as codeReply. A code with no case falls to the default branch
     * and adds no screen.
     */
    protected void handleIntentExtras() {

        Intent intent = getIntent();

        // Returns without adding a screen, leaving the container empty.
        if (null == intent) {
            return;
        }

        // check if the intent contains the internal fragment request code
        int fragmentCode = intent.getIntExtra("fragment_code", -1);
        // -1 when the extra is absent, and then passed on unchanged as codeReply.
        int codeReply = intent.getIntExtra("request_code", -1);

        // May be null, as with startWithTimeline's null bundle; each case then keeps its defaults:
        // null strings, false, NOT_FRIEND or -1.
        Bundle extras = intent.getExtras();
        // Declared once for all cases; each case assigns only the slots it reads.
        String string1 = null;
        String string2 = null;
        String string3 = null;
        boolean fromDiary;

        // Without a fragment code, the boolean extra_param_5 alone can still open notifications;
        // when it is absent or false no screen is added.
        if (-1 != fragmentCode) {

            // handle the several startActivity cases, opening distinct fragments
            switch (fragmentCode) {

                case 0: {

                    // Cases 0, 5 and 6 add their first screen without animation; the other cases
                    // slide it in.
                    showPage(null, codeReply, null, false);
                    break;
                }
                case 1: {

                    if (null != extras) {

                        if (extras.containsKey("extra_param_1")) {

                            string1 = extras.getString("extra_param_1");
                        }

                        if (extras.containsKey("extra_param_2")) {

                            string2 = extras.getString("extra_param_2");
                        }

                        if (extras.containsKey("extra_param_3")) {

                            string3 = extras.getString("extra_param_3");
                        }
                    }

                    showMembers(null, string1, string2, string3, codeReply, true);
                    break;
                }
                case 2: {

                    // Starts at false so that only an explicit extra_param_4 turns on the diary
                    // flag.
                    fromDiary = false;

                    if (null != extras) {

                        if (extras.containsKey("extra_param_1")) {

                            string1 = extras.getString("extra_param_1");
                        }

                        if (extras.containsKey("extra_param_2")) {

                            string2 = extras.getString("extra_param_2");
                        }

                        if (extras.containsKey("extra_param_3")) {

                            string3 = extras.getString("extra_param_3");
                        }

                        if (extras.containsKey("extra_param_4")) {

                            fromDiary = extras.getBoolean("extra_param_4");
                        }
                    }

                    showInnerCircle(null, codeReply, string1, string2, string3, fromDiary, true);
                    break;
                }
                case 3: {

                    if (null != extras) {

                        if (extras.containsKey("extra_param_1")) {

                            string1 = extras.getString("extra_param_1");
                        }

                        if (extras.containsKey("extra_param_2")) {

                            string2 = extras.getString("extra_param_2");
                        }

                        if (extras.containsKey("extra_param_3")) {

                            string3 = extras.getString("extra_param_3");
                        }
                    }

                    showUsers(null, codeReply, string1, string2, string3, true);
                    break;
                }
                case 5: {

                    // Defaults used when the extras or a key are missing: a NOT_FRIEND relation
                    // and position -1.
                    ProfileNavigation.RelationType relationType = ProfileNavigation.RelationType.NOT_FRIEND;
                    int position = -1;

                    if (null != extras) {

                        if (extras.containsKey("extra_param_1")) {

                            // Cast back from the Serializable that startWithRelation stored.
                            relationType = (ProfileNavigation.RelationType) extras.getSerializable("extra_param_1");
                        }

                        if (extras.containsKey("extra_param_2")) {

                            string1 = extras.getString("extra_param_2");
                        }

                        if (extras.containsKey("extra_param_3")) {

                            position = extras.getInt("extra_param_3");
                        }
                    }

                    // The user id arrived in extra_param_2 and sits in string1; position becomes
                    // relCode for ProfileFragment.
                    showProfile(null, codeReply, relationType, string1, position, false);
                    break;
                }
                case 6: {

                    showTagList(null, codeReply, null, false);
                    break;
                }
                case 7: {

                    if (null != extras) {

                        if (extras.containsKey("extra_param_1")) {

                            string1 = extras.getString("extra_param_1");
                        }

                        if (extras.containsKey("extra_param_2")) {

                            string2 = extras.getString("extra_param_2");
                        }

                        if (extras.containsKey("extra_param_3")) {

                            string3 = extras.getString("extra_param_3");
                        }
                    }

                    showSimilar(null, codeReply, string1, string2, string3, true);
                    break;
                }
                case 8: {

                    if (null != extras) {

                        if (extras.containsKey("extra_param_1")) {

                            string1 = extras.getString("extra_param_1");
                        }

                        if (extras.containsKey("extra_param_2")) {

                            string2 = extras.getString("extra_param_2");
                        }

                        if (extras.containsKey("extra_param_3")) {

                            string3 = extras.getString("extra_param_3");
                        }
                    }

                    showFollowers(null, codeReply, string1, string2, string3, true);
                    break;
                }
                case 26: {

                    showNotifications(null, codeReply, true);
                    break;
                }
                default: {

                    break;
                }
            }
        }
        else if (intent.hasExtra("extra_param_5")) {

            if (intent.getBooleanExtra("extra_param_5", false)) {

                showNotifications(null, codeReply, true);
            }
        }
    }

    @Override
    public void onClick(View v) {

        v.getId();
    }

    @Override
    public void onBackPressed() {

        // A handler set by a fragment through setBackPressListener takes over back presses
        // completely, including on the last screen.
        BackPressListener handler = backPressHandler;

        if (null != handler) {

            handler.onBackPressed();
        }
        else if (1 == fragmentManager.getBackStackEntryCount()) {

            // With exactly one back-stack entry, popping it would leave the container empty, so
            // the activity finishes instead.
            finish();
        }
        else {

            // With no entries the default handling finishes the activity; with two or more it pops
            // the top screen and plays the pop animations set when that screen was added.
            super.onBackPressed();
        }
    }

    @Override
    public void onServerError(int requestCode, int errorCode) {

        super.onServerError(requestCode, errorCode);
    }

    @Override
    public void onRequestFailed(int requestCode) {

        Integer.valueOf(requestCode);
    }

    @Override
    public void onServerResponse(int requestId, JSONArray response) {

        super.onServerResponse(requestId, response);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Request codes here match those this activity and its fragments start for a result, such
        // as 3 from openCommentOverlay.
        switch (requestCode) {

            // Code 3 is the comment overlay's return. The token from the latest refresh, which may
            // still be null, goes to the current feed listener so its fragment can update the
            // feed. Nothing happens when no listener is set.
            case 3: {

                FeedManager.FeedListener listener = loaderListener;

                if (null != listener) {

                    listener.onFeedUpdate(loaderToken);
                }
                break;
            }
            case 7: {

                // Code 7 returns to HomeActivity with extra_param_1 set to 1 and closes this
                // activity. For every code the result code and data are not read.
                Intent intent = new Intent(this, HomeActivity.class);

                intent.putExtra("extra_param_1", 1);

                startActivity(intent);

                finish();
                break;
            }
            case 11: {

                // Both are looked up before branching because the ME and INTEREST_ME cases swap
                // one for the other.
                PageFragment pageFragment = (PageFragment) fragmentManager.findFragmentByTag(PageFragment.TAG);
                TagListFragment listFragment = (TagListFragment) fragmentManager.findFragmentByTag(TagListFragment.TAG);

                Fragment fragment = (ProfileFragment) fragmentManager.findFragmentByTag(ProfileFragment.TAG);

                // An added ProfileFragment sends the user to HomeActivity with extra_param_1 set
                // to 2, the same exit openProfile takes for the user's own id.
                if ((null != fragment) && fragment.isAdded()) {

                    Intent intent = new Intent(this, HomeActivity.class);

                    intent.putExtra("extra_param_1", 2);

                    startActivity(intent);

                    finish();
                }
                else {
                    // Otherwise the current user's profile type decides; any type other than these
                    // two leaves the stack unchanged.
                    switch (currentUser.getProfileType()) {

                        case ME: {
                            // Swaps only when the tag list exists and no page does. openPage
                            // commits its own transaction first, so the page's addition is queued
                            // before the second transaction removes the tag list.
                            if ((null == pageFragment) && (null != listFragment)) {

                                openPage(null);

                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                transaction.remove(listFragment);
                                transaction.commit();
                            }
                            break;
                        }
                        case INTEREST_ME: {
                            // Mirror of the ME case: with a page and no tag list, the tag list is
                            // queued first and the page is removed after it.
                            if ((null != pageFragment) && (null == listFragment)) {

                                openTagList(null);

                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                transaction.remove(pageFragment);
                                transaction.commit();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public int getItemCount() {

        // Returns the raw counter, 1 until setPosition is called.
        return pageIndex;
    }

    @Override
    public void setLastPostPosition(int itemCount) {}

    @Override
    public void setPosition(int position) {

        // No range check: any int, negative ones included, is stored and later read by
        // getItemCount and getPostCount.
        pageIndex = position;
    }

    @Override
    public int getPostCount() {

        // One more than getItemCount; for example 5 after setPosition(4).
        return pageIndex + 1;
    }

    @Override
    public void openCommentOverlay(String postId) {

        Intent intent = new Intent(this, PostOverlayActionActivity.class);

        intent.putExtra("extra_param_1", postId);

        // Request code 3 ties the overlay to the onActivityResult case that hands out the feed
        // update token.
        startActivityForResult(intent, 3);
    }

    @Override
    public void openProfileFragment(String userId, String name, String avatarURL) {

        // Like every open method here that adds a screen, this sends -1 as codeReply and animates.
        // An interests screen already in the manager is reused.
        showUsers(null, -1, userId, name, avatarURL, true);
    }

    @Override
    public void openDiary(String listName, String postId, String userId, String name, String avatarURL) {

        // Passes listName and postId to a new DIARY timeline fragment, which slides in from the
        // left.
        showDiary(null, listName, postId, userId, name, avatarURL, -1, true);
    }

    @Override
    public void openMembers(String firstScreenName, String secondScreenName, String secondAvatarPath) {

        showMembers(null, firstScreenName, secondScreenName, secondAvatarPath, -1, true);
    }

    @Override
    public void openSearch(String query, SearchTypeEnum type, String firstFilter, String secondFilter, String imageUrl) {

        showSearch(null, query, type, firstFilter, secondFilter, imageUrl, -1, true);
    }

    @Override
    public void openInterestCategory(String categoryId, String categoryName) {

        showInterestCategory(null, categoryId, categoryName, -1, true);
    }

    @Override
    public void openRelation(ProfileNavigation.RelationType relationType, String id) {

        // relCode is always 2 for relations opened from inside the activity, while a launch
        // through startWithRelation uses the caller's position.
        showProfile(null, -1, relationType, id, 2, true);
    }

    @Override
    public void openSimilarDiary(String interestId, String name, String avatarURL) {

        // Empty-diary mode with a left-side slide; openSimilarInterests uses SIMILAR mode sliding
        // from the right.
        showSimilarInterests(null, -1, SimilarInterestsFragment.SimilarMode.SIMILAR_EMPTY_DIARY, interestId, name, avatarURL, true, true);
    }

    @Override
    public void openSimilarInterests(String interestId, String name, String avatarURL) {

        showSimilar(null, -1, interestId, name, avatarURL, true);
    }

    @Override
    public void openNewInterest(String userId, String name, String avatarURL) {

        showNewInterest(null, userId, name, avatarURL, -1, true);
    }

    @Override
    public void openFollowNewInterestPage(String userId, String name, String avatarURL) {

        // Same MyInterestsFragment tag as openProfileFragment, so when one is already in the
        // manager both calls reuse it.
        showMyInterests(null, -1, userId, name, avatarURL, true);
    }

    @Override
    public void openFollowers(String interestId, String name, String avatarURL) {

        showFollowers(null, -1, interestId, name, avatarURL, true);
    }

    @Override
    public void openPostOptions(String postId, boolean opened) {

        // Does nothing unless the timeline fragment is found, attached and has a feed controller;
        // the same three checks guard isPostSheetExpanded and collapsePostSheet.
        TimelineFragment fragment = (TimelineFragment) fragmentManager.findFragmentByTag(TimelineFragment.TAG);

        if ((null != fragment) && fragment.isAdded() && (null != fragment.getFeedController())) {

            fragment.getFeedController().openPostOptions(postId, opened);
        }
    }

    @Override
    public void openCircles(String userId, String name, String avatarURL) {

        // fromDiary is always false for circles opened from inside the activity; in this class
        // only a launch through startWithCommunity can set it.
        showInnerCircle(null, -1, userId, name, avatarURL, false, true);
    }

    @Override
    public void openProfileList(String title, String circleId, String circleName, String pictureUrl) {

        // Passes the title, circle id, circle name and picture URL to a new profile list screen.
        showProfileList(null, title, circleId, circleName, pictureUrl, -1, true);
    }

    @Override
    public void openPage(String listName) {

        showPage(null, -1, listName, true);
    }

    @Override
    public void openTagList(String listName) {

        showTagList(null, -1, listName, true);
    }

    @Override
    public void openFamilyRelations(GenericUserFamilyRels rels) {

        showFamilyRelations(null, rels, -1, true);
    }

    @Override
    public void openProfile(String userId, boolean loading) {

        // For the user's own id the activity returns to HomeActivity with extra_param_1 set to 2
        // and closes, the same exit used by request code 11.
        if (currentUser.getId().equals(userId)) {

            Intent intent = new Intent(this, HomeActivity.class);

            intent.putExtra("extra_param_1", 2);

            startActivity(intent);

            finish();
        }
        else {

            // loading picks INTEREST_NOT_CLAIMED, otherwise NOT_FRIEND; for example
            // openProfile(id, true) ends in showProfile with INTEREST_NOT_CLAIMED, relCode 2 and
            // animation.
            openRelation((loading ? ProfileNavigation.RelationType.INTEREST_NOT_CLAIMED : ProfileNavigation.RelationType.NOT_FRIEND), userId);
        }
    }

    @Override
    public void refresh() {

        // Only stores the token. It is handed to the feed listener when the overlay started by
        // openCommentOverlay returns with request code 3.
        loaderToken = loader.createUpdate();
    }

    @Override
    public void openPostTags(Post post) {

        // A null post, or one without tags, opens nothing.
        if ((null != post) && post.hasTags()) {

            // Copied into a new list because putParcelableArrayListExtra takes an ArrayList; the
            // tags must be Parcelable for the intent to carry them.
            ArrayList list = new ArrayList<>();
            list.addAll(post.getTags());

            Intent intent = new Intent(this, ViewAllTagsActivity.class);

            intent.putParcelableArrayListExtra("extra_param_1", list);
            // From here extra_param_2 is always true.
            intent.putExtra("extra_param_2", true);

            startActivity(intent);
        }
    }

    @Override
    public void setFeedListener(FeedManager.FeedListener listener) {

        loaderListener = listener;
    }

    @Override
    public FeedManager getFeedManager() {

        return loader;
    }

    public void setBackPressListener(BackPressListener listener) {

        backPressHandler = listener;
    }

    @Override
    public boolean isPostSheetExpanded() {

        TimelineFragment fragment = (TimelineFragment) fragmentManager.findFragmentByTag(TimelineFragment.TAG);

        if ((null != fragment) && fragment.isAdded() && (null != fragment.getFeedController())) {

            return fragment.getFeedController().isPostSheetExpanded();
        }

        // False when no usable timeline is shown, so callers see the sheet as collapsed.
        return false;
    }

    @Override
    public void collapsePostSheet() {

        TimelineFragment fragment = (TimelineFragment) fragmentManager.findFragmentByTag(TimelineFragment.TAG);

        if ((null != fragment) && fragment.isAdded() && (null != fragment.getFeedController())) {

            fragment.getFeedController().collapsePostSheet();
        }
    }

    @Override
    public ImageLoader getImageLoader() {

        if (null == stateHolder) {

            stateHolder = new ImageLoader();
        }

        return stateHolder;
    }

    @Override
    public int computeFeedSkip(io.realm.Realm realm, TimelineFragment.FeedRequest type, boolean isTags) {

        // Delegates to TimelineHelper with this activity as the first argument and the realm, type
        // and tag flag passed through as given.
        return TimelineHelper.getFeedSkip(this, realm, type, isTags);
    }

    @Override
    public void showMessage(String title, View view) {}

    @Override
    public BaseActivity getBaseActivity() {

        return this;
    }

    @Override
    public View getRootView() {

        // getRootView, getLastPostPosition and getProgressView all answer null here, so callers
        // must cope with a missing view or position.
        return null;
    }

    @Override
    public Integer getLastPostPosition() {

        return null;
    }

    @Override
    public View getProgressView() {

        return null;
    }

    @Override
    public HLUser getCurrentUser() {

        // The same inherited user object that getCurrentUserId reads.
        return currentUser;
    }

    @Override
    public NotificationDotHelper getHelper() {

        return presenter;
    }

    @Override
    public void onRefreshRequested() {

        // The own profile asks for the user's notifications, shown over the current screen.
        showOverview(null, -1, true);
    }

    /**
     * A new PageFragment is created on each call and added under PageFragment.TAG. The standard
     * animation set slides the new screen in from the right and, on pop, back out to the right.
     */
    private void showPage(Fragment previous, int codeReply, String listName, boolean withAnimation) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (withAnimation) {

            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        }

        PageFragment existingFragment = (PageFragment) fragmentManager.findFragmentByTag(PageFragment.TAG);
        PageFragment pageFragment = PageFragment.newInstance(listName);

        String previousTag = PageFragment.TAG;
        FragmentNavigator.addFragment(transaction, R.id.pages_container, pageFragment, previousTag, previous, codeReply, previousTag);

        transaction.commit();
    }

    /**
     * An existing MyInterestsFragment is reused through showFragment, in which case userId, name
     * and avatarURL are not applied; only a newly built one receives them.
     */
    private void showUsers(Fragment previous, int codeReply, String userId, String name, String avatarURL, boolean withAnimation) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (withAnimation) {

            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        }

        MyInterestsFragment userFragment = (MyInterestsFragment) fragmentManager.findFragmentByTag(MyInterestsFragment.TAG);

        if (null == userFragment) {

            FragmentNavigator.addFragment(transaction, R.id.pages_container, MyInterestsFragment.newInstance(userId, name, avatarURL), MyInterestsFragment.TAG, previous, codeReply);
        }
        else {

            FragmentNavigator.showFragment(transaction, userFragment, previous, codeReply);
        }

        transaction.commit();
    }

    /**
     * Builds a new ProfileFragment from the relation type, id and relCode under
     * ProfileFragment.TAG, the tag onActivityResult looks up for request code 11.
     */
    private void showProfile(Fragment previous, int codeReply, ProfileNavigation.RelationType relationType, String profileId, int relCode, boolean withAnimation) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (withAnimation) {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        }

        ProfileFragment existingFragment = (ProfileFragment) fragmentManager.findFragmentByTag(ProfileFragment.TAG);

        FragmentNavigator.addFragment(transaction, R.id.pages_container, ProfileFragment.newInstance(relationType, profileId, relCode), ProfileFragment.TAG, previous, codeReply);

        transaction.commit();
    }

    /**
     * Tagged with CLASS_NAME rather than a TAG constant; any lookup of this screen must use the
     * same string.
     */
    private void showNewInterest(Fragment previous, String userId, String name, String avatarURL, int codeReply, boolean withAnimation) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (withAnimation) {

            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        }

        FollowNewInterestFragment existingFragment = (FollowNewInterestFragment) fragmentManager.findFragmentByTag(FollowNewInterestFragment.CLASS_NAME);

        FragmentNavigator.addFragment(transaction, R.id.pages_container, FollowNewInterestFragment.newInstance(userId, name, avatarURL), FollowNewInterestFragment.CLASS_NAME, previous, codeReply);

        transaction.commit();
    }

    /**
     * fromDiary is handed to the new fragment unchanged.
     */
    private void showInnerCircle(Fragment previous, int codeReply, String userId, String name, String avatarURL, boolean fromDiary, boolean withAnimation) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (withAnimation) {

            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        }

        ProfileInnerCircleFragment existingFragment = (ProfileInnerCircleFragment) fragmentManager.findFragmentByTag(ProfileInnerCircleFragment.TAG);

        FragmentNavigator.addFragment(transaction, R.id.pages_container, ProfileInnerCircleFragment.newInstance(userId, name, avatarURL, fromDiary), ProfileInnerCircleFragment.TAG, previous, codeReply);

        transaction.commit();
    }

    /**
     * Same lookup and reuse rule as showUsers, on the same tag.
     */
    private void showMyInterests(Fragment previous, int codeReply, String userId, String name, String avatarURL, boolean withAnimation) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (withAnimation) {

            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        }

        MyInterestsFragment myInterestsFragment = (MyInterestsFragment) fragmentManager.findFragmentByTag(MyInterestsFragment.TAG);

        if (null == myInterestsFragment) {

            FragmentNavigator.addFragment(transaction, R.id.pages_container, MyInterestsFragment.newInstance(userId, name, avatarURL), MyInterestsFragment.TAG, previous, codeReply);
        }
        else {

            FragmentNavigator.showFragment(transaction, myInterestsFragment, previous, codeReply);
        }

        transaction.commit();
    }

    /**
     * A new category screen is built for the id and name on each call.
     */
    private void showInterestCategory(Fragment previous, String categoryId, String categoryName, int codeReply, boolean withAnimation) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (withAnimation) {

            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        }

        InterestCategoryFragment existingFragment = (InterestCategoryFragment) fragmentManager.findFragmentByTag(InterestCategoryFragment.TAG);

        FragmentNavigator.addFragment(transaction, R.id.pages_container, InterestCategoryFragment.newInstance(categoryId, categoryName), InterestCategoryFragment.TAG, previous, codeReply);

        transaction.commit();
    }

    /**
     * Adds a new NotificationsFragment on each call; at launch it is reached through code 26 or
     * extra_param_5.
     */
    private void showNotifications(Fragment previous, int codeReply, boolean withAnimation) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (withAnimation) {

            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        }

        NotificationsFragment existingFragment = (NotificationsFragment) fragmentManager.findFragmentByTag(NotificationsFragment.TAG);

        FragmentNavigator.addFragment(transaction, R.id.pages_container, NotificationsFragment.newInstance(), NotificationsFragment.TAG, previous, codeReply);

        transaction.commit();
    }

    private void showMembers(Fragment previous, String firstScreenName, String secondScreenName, String secondAvatarPath, int codeReply, boolean withAnimation) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // slides in from the left, unlike the other screens
        if (withAnimation) {

            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
        }

        FamilyRelationsFragment existingFragment = (FamilyRelationsFragment) fragmentManager.findFragmentByTag(FamilyRelationsFragment.TAG);

        // The family members to pick from; the list needs none of the names.
        FragmentNavigator.addFragment(transaction, R.id.pages_container, FamilyRelationsFragment.newInstance(), FamilyRelationsFragment.TAG, previous, codeReply);

        transaction.commit();
    }

    /**
     * Slides in from the left and out to the right on pop. The DIARY request type with the given
     * user, post and list selects the feed; the last argument is passed as null.
     */
    private void showDiary(Fragment previous, String listName, String postId, String userId, String name, String avatarURL, int codeReply, boolean withAnimation) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (withAnimation) {

            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
        }

        TimelineFragment existingFragment = (TimelineFragment) fragmentManager.findFragmentByTag(TimelineFragment.TAG);

        FragmentNavigator.addFragment(transaction, R.id.pages_container,
                TimelineFragment.newInstance(TimelineFragment.FeedRequest.DIARY, userId, name, avatarURL, postId, listName, null),
                TimelineFragment.TAG, previous, codeReply);

        transaction.commit();
    }

    /**
     * rootTitle carries the query from openSearch; the two filters and the image URL go to
     * ProfileSearchFragment unchanged.
     */
    private void showSearch(Fragment previous, String rootTitle, SearchTypeEnum searchType, String firstFilter, String secondFilter, String imageUrl, int codeReply, boolean withAnimation) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (withAnimation) {

            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        }

        ProfileSearchFragment existingFragment = (ProfileSearchFragment) fragmentManager.findFragmentByTag(ProfileSearchFragment.TAG);

        FragmentNavigator.addFragment(transaction, R.id.pages_container, ProfileSearchFragment.newInstance(rootTitle, searchType, firstFilter, secondFilter, imageUrl), ProfileSearchFragment.TAG, previous, codeReply);

        transaction.commit();
    }

    /**
     * With 0 for exit and pop enter, the screen underneath does not move while this one slides up
     * over it and, on pop, slides down away.
     */
    private void showProfileList(Fragment previous, String title, String circleId, String circleName, String pictureUrl, int codeReply, boolean withAnimation) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (withAnimation) {

            transaction.setCustomAnimations(R.anim.slide_in_up, 0, 0, R.anim.slide_out_down);
        }

        ProfileListFragment existingFragment = (ProfileListFragment) fragmentManager.findFragmentByTag(ProfileListFragment.TAG);

        FragmentNavigator.addFragment(transaction, R.id.pages_container, ProfileListFragment.newInstance(title, circleId, circleName, pictureUrl), ProfileListFragment.TAG, previous, codeReply);

        transaction.commit();
    }

    private void showTagList(Fragment previous, int codeReply, String listName, boolean withAnimation) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (withAnimation) {

            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        }

        TagListFragment listFragment = (TagListFragment) fragmentManager.findFragmentByTag(TagListFragment.TAG);

        // Reused when present, as in showUsers; listName only applies to a newly created tag list.
        if (null == listFragment) {

            FragmentNavigator.addFragment(transaction, R.id.pages_container, TagListFragment.newInstance(listName), TagListFragment.TAG, previous, codeReply);
        }
        else {

            FragmentNavigator.showFragment(transaction, listFragment, previous, codeReply);
        }

        transaction.commit();
    }

    /**
     * Builds a new followers screen for the interest id on each call.
     */
    private void showFollowers(Fragment previous, int codeReply, String interestId, String name, String avatarURL, boolean withAnimation) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (withAnimation) {

            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        }

        FollowersFragment existingFragment = (FollowersFragment) fragmentManager.findFragmentByTag(FollowersFragment.TAG);

        FragmentNavigator.addFragment(transaction, R.id.pages_container, FollowersFragment.newInstance(interestId, name, avatarURL), FollowersFragment.TAG, previous, codeReply);

        transaction.commit();
    }

    /**
     * Always SIMILAR mode, sliding from the right.
     */
    private void showSimilar(Fragment previous, int codeReply, String interestId, String name, String avatarURL, boolean withAnimation) {

        showSimilarInterests(previous, codeReply, SimilarInterestsFragment.SimilarMode.SIMILAR, interestId, name, avatarURL, withAnimation, false);
    }

    /**
     * fromLeft mirrors all four animations: true gives enter slide_in_left, exit slide_out_right,
     * pop enter slide_in_right and pop exit slide_out_left; false gives the standard right-side
     * set.
     */
    private void showSimilarInterests(Fragment previous, int codeReply, SimilarInterestsFragment.SimilarMode similarMode, String interestId, String name, String avatarURL, boolean withAnimation, boolean fromLeft) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (withAnimation) {

            transaction.setCustomAnimations((fromLeft ? R.anim.slide_in_left : R.anim.slide_in_right), (fromLeft ? R.anim.slide_out_right : R.anim.slide_out_left),
                    (fromLeft ? R.anim.slide_in_right : R.anim.slide_in_left), (fromLeft ? R.anim.slide_out_left : R.anim.slide_out_right));
        }

        SimilarInterestsFragment existingFragment = (SimilarInterestsFragment) fragmentManager.findFragmentByTag(SimilarInterestsFragment.TAG);

        FragmentNavigator.addFragment(transaction, R.id.pages_container, SimilarInterestsFragment.newInstance(similarMode, interestId, name, avatarURL), SimilarInterestsFragment.TAG, previous, codeReply);

        transaction.commit();
    }

    /**
     * Adds a new NotificationsFragment under its tag on each call, as showNotifications does;
     * onRefreshRequested leads here.
     */
    private void showOverview(Fragment previous, int codeReply, boolean withAnimation) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (withAnimation) {

            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        }

        NotificationsFragment existingFragment = (NotificationsFragment) fragmentManager.findFragmentByTag(NotificationsFragment.TAG);

        FragmentNavigator.addFragment(transaction, R.id.pages_container, NotificationsFragment.newInstance(), NotificationsFragment.TAG, previous, codeReply);

        transaction.commit();
    }

    /**
     * Hands the relations object directly to FamilyRelationshipFragment.newInstance.
     */
    private void showFamilyRelations(Fragment previous, GenericUserFamilyRels rels, int codeReply, boolean withAnimation) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (withAnimation) {

            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        }

        FamilyRelationshipFragment existingFragment = (FamilyRelationshipFragment) fragmentManager.findFragmentByTag(FamilyRelationshipFragment.TAG);

        FragmentNavigator.addFragment(transaction, R.id.pages_container, FamilyRelationshipFragment.newInstance(rels), FamilyRelationshipFragment.TAG, previous, codeReply);

        transaction.commit();
    }
}
