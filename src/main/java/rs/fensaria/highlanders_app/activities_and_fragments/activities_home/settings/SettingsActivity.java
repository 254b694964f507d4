/*
 * Runs the settings area as fragment pages shown one over another in pages_container, under a
 * toolbar whose title, avatar, visibility and padding the pages change through callback methods.
 * Most callback methods pass a null target fragment, request code -1 and animation on to a private
 * show method. That method begins a transaction, sets slide animations, adds a page under its TAG
 * or shows one already there, and commits. The first page comes from handleIncomingIntent in
 * onCreate, which reads the "fragment_code" extra and adds that page without animation. Back
 * presses go to an installed BackPressListener first; otherwise the activity finishes on the last
 * back stack entry or pops to the previous page. The class also hosts a diary timeline: it
 * forwards post sheet calls to that page's feed controller and hands a saved feed state back after
 * the comment overlay returns.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import org.json.JSONArray;

import rs.fensaria.highlanders_app.activities_and_fragments.ViewAllTagsActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_create_post.CreatePostActivityMod;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.HomeActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ProfileActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.notifications.NotificationsFragment;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ProfileNavigation;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ProfileSectionFragment;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.PostOverlayActionActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineFragment;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineHelper;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineContract;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_user_guide.UserGuideActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.wishes.WishesAccessActivity;
import rs.fensaria.highlanders_app.base.PageCallbacks;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BackPressListener;
import rs.fensaria.highlanders_app.models.HLIdentity;
import rs.fensaria.highlanders_app.models.HLPosts;
import rs.fensaria.highlanders_app.models.MarketPlace;
import rs.fensaria.highlanders_app.models.Post;
import rs.fensaria.highlanders_app.models.SettingsHelpElement;
import rs.fensaria.highlanders_app.models.enums.PrivacyPostVisibilityEnum;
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
 * Activity to manage the settings pages
 */
public class SettingsActivity extends BaseActivity
        implements View.OnClickListener, ServerMessageListener, SettingsCallback, ServerResponseListener, PageCallbacks, TimelineContract,
        NotificationsFragment.HostProvider, NotificationDotHelper.NotificationDotListener {

    /**
     * Created when the instance is built, so every show method and every timeline lookup shares
     * one manager; a page added under a TAG is found again later with findFragmentByTag and that
     * same TAG.
     */
    private FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * The page depth starts at 1 and is changed only through setPosition. It is read back by
     * getItemCount and getPostCount.
     */
    private int pageDepth = 1;
    /**
     * Set by the timeline page through setFeedListener. onActivityResult hands lastResult to it
     * when the comment overlay returns; while it is null, that result is dropped.
     */
    private FeedManager.FeedListener resultCallback;
    /**
     * Made in onCreate, and made again by getImageLoader if it is still null, so getImageLoader
     * never returns null.
     */
    private ImageLoader avatarLoader;
    /**
     * The feed manager that getFeedManager hands out. It is assigned only in onCreate, so
     * getFeedManager returns null before then.
     */
    private FeedManager settingsManager;
    /**
     * Snapshot taken by refresh and passed unchanged to resultCallback when request code 3
     * returns.
     */
    private FeedManager.FeedUpdate lastResult;
    /**
     * When set, it takes over every back press, and onBackPressed then neither pops a page nor
     * finishes. goBackDelayed clears it before its own back press.
     */
    private BackPressListener backPressListener;
    /**
     * The toolbar avatar, filled by onResume, setToolbarImage and setAvatar.
     */
    private ImageView profilePicture;
    /**
     * Parent of every settings page; setTopPaddingEnabled switches its top padding.
     */
    private FrameLayout pagesContainer;
    /**
     * Bound in onCreate; setToolbarTitle skips the update while it is still null.
     */
    private TextView toolbarTitle;
    /**
     * Shown or hidden by setToolbarVisible, and made visible again on each back press that pops a
     * page.
     */
    private Toolbar toolbar;
    /**
     * Built on the first getHelper call with this activity as both context and listener, then
     * reused.
     */
    private NotificationDotHelper notificationHelper;

    /**
     * Start the options page of a privacy entry
     */
    @Override
    public void showPrivacyOption(Fragment targetFragment, int entry, String label) {
        // The options page is opened with request code 15, unlike the other callbacks, which pass
        // -1. The targetFragment argument is ignored and null is passed on.
        showPrivacyEntryPage(null, entry, label, 15, true);
    }

    /**
     * Start privacy visibility page
     */
    @Override
    public void updatePrivacyVisibility(PrivacyEntrySettings.SettingsPayload payload, PrivacyPostVisibilityEnum field) {
        // The visibility page is reused if one with its TAG exists; showPrivacyVisibility explains
        // what that means for the payload and the field.
        showPrivacyVisibility(null, payload, field, -1, true);
    }

    /**
     * Shows the categories page
     */
    @Override
    public void setSelectedCategories(boolean save, ArrayList<String> categories) {
        // save and the category list go straight to CategoriesFragment.newInstance, and a new page
        // is added even if one is already showing.
        showCategories(null, save, categories, -1, true);
    }

    /**
     * Same page as openHelpElementWithAction, but with no email and the SERVER settings type
     * fixed.
     */
    @Override
    public void openHelpElement(SettingsHelpElement element) {
        showHelpYesNo(null, element, null, HelpYesNoFragment.SettingsType.SERVER, -1, true);
    }

    @Override
    public void openHelp(SettingsHelpElement helpElement) {
        // Opens the help list for this element as a new page, with animation.
        showHelpPage(null, helpElement, -1, true);
    }

    @Override
    public void openHelpElementWithAction(SettingsHelpElement element, String email, HelpYesNoFragment.SettingsType type) {
        // Passes email and type through unchanged, so a null email here reaches
        // HelpYesNoFragment.newInstance as null.
        showHelpYesNo(null, element, email, type, -1, true);
    }

    /**
     * Open identity page
     */
    @Override
    public void openIdentitySettings(HLIdentity identity) {
        // Adds an identity page for the given identity, with the slide animation.
        showIdentityPage(null, identity, -1, true);
    }

    /**
     * Update identity for marketplace item
     */
    @Override
    public void updateMarketPlaceIdentity(HLIdentity identity, MarketPlace marketPlace, double hlCoinPrice) {
        // The identity, the marketplace item and the coin price go together to
        // RedeemConfirmFragment.newInstance.
        showRedeemPage(null, identity, marketPlace, hlCoinPrice, -1, true);
    }

    /**
     * Opens the own profile in the home page, or the profile of another user
     */
    @Override
    public void openProfile(String userId, boolean interest) {
        // currentUser.getId() is compared with equals, so a null userId fails the match and takes
        // the else branch to another user's profile.
        if (currentUser.getId().equals(userId)) {
            Intent intent = new Intent(this, HomeActivity.class);
            // Value 2 under "extra_param_1" is the page number goToHome sends for bottom_profile,
            // so the user's own profile opens inside HomeActivity.
            intent.putExtra("extra_param_1", 2);
            startActivity(intent);
            // Settings closes once the home screen starts, so pressing back there does not return
            // to settings.
            finish();
        } else {
            // The final 2 is passed on to ProfileActivity.startWithRelation unchanged.
            ProfileActivity.startWithRelation(this,
                    interest ? ProfileNavigation.RelationType.INTEREST_NOT_CLAIMED : ProfileNavigation.RelationType.NOT_FRIEND,
                    userId, 2);
        }
    }

    /**
     * Method to show privacy visibility page
     */
    private void showPrivacyVisibility(Fragment targetFragment, PrivacyEntrySettings.SettingsPayload payload, PrivacyPostVisibilityEnum field, int requestCode, boolean animateIn) {

        // Every private show method that builds a transaction keeps the same order: begin,
        // optionally set animations, look the page up by TAG, add or show it through
        // FragmentNavigator, then commit. The animations must be set before the add or show call,
        // because setCustomAnimations applies only to operations added after it.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The four resources are, in order, the enter and exit animations for this change and the
        // enter and exit animations used when it is popped. animateIn is false only when
        // handleIncomingIntent adds the first page.
        if (animateIn)
            transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);

        // A visibility page left from an earlier call is found here by its TAG.
        final PrivacyPostVisibilitySelectedFragment privacyVisibilityFragment = (PrivacyPostVisibilitySelectedFragment) fragmentManager.findFragmentByTag(PrivacyPostVisibilitySelectedFragment.TAG);
        if (privacyVisibilityFragment == null) {

            // A new page is built from payload and field only when no such page exists.
            FragmentNavigator.addFragment(transaction,
                                R.id.pages_container,
                                PrivacyPostVisibilitySelectedFragment.newInstance(payload, field),
                                PrivacyPostVisibilitySelectedFragment.TAG,
                                targetFragment,
                                requestCode
            );
        } else {

            // The existing page is shown again as it is. The payload and field of this call are
            // not passed to it, so it keeps the values it was built with.
            FragmentNavigator.showFragment(transaction,
                                privacyVisibilityFragment,
                                targetFragment,
                                requestCode
            );
        }

        // commit schedules the transaction rather than running it at once, so the page appears
        // after this method returns; commit throws IllegalStateException if the activity state has
        // already been saved.
        transaction.commit();
    }

    /**
     * Show the options page of a privacy entry
     */
    private void showPrivacyEntryPage(Fragment targetFragment, int entry, String label, int requestCode, boolean animateIn) {
        // entry and label go to PrivacyEntrySettings.newInstance, while the target and the request
        // code go to FragmentNavigator.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (animateIn)
            transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);

        // A new options page is always added, even when one with the same tag exists. Repeated
        // calls therefore stack further pages.
        final PrivacyEntrySettings privacyEntryFragment = (PrivacyEntrySettings) fragmentManager.findFragmentByTag(PrivacyEntrySettings.TAG);

        FragmentNavigator.addFragment(transaction,
                            R.id.pages_container,
                            PrivacyEntrySettings.newInstance(entry, label),
                            PrivacyEntrySettings.TAG,
                            targetFragment,
                            requestCode);

        transaction.commit();
    }

    /**
     * Method to show timeline surface for diary
     */
    private void showDiaryPage(Fragment targetFragment, String folderName, int requestCode, boolean animateIn) {
        // collapsePostSheet, openPostOptions and isPostSheetExpanded find the page added here
        // again by TimelineFragment.TAG and work through its feed controller.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (animateIn)
            transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);

        final TimelineFragment diaryTimelineFragment = (TimelineFragment) fragmentManager.findFragmentByTag(TimelineFragment.TAG);

        // The diary timeline is always built for the signed-in user from currentUser values. The
        // folder name argument becomes the description, naming the list whose posts are shown.
        FragmentNavigator.addFragment(
                transaction,
                R.id.pages_container,
                TimelineFragment.newInstance(TimelineFragment.FeedRequest.DIARY, currentUser.getUserId(), currentUser.getUserCompleteName(), currentUser.getUserAvatarURL(), null, folderName, null),
                TimelineFragment.TAG,
                targetFragment,
                requestCode
        );

        transaction.commit();
    }

    @Override
    public void updateContactInfo(String phoneNumber, String emailAddress) {
        // Opens a new contact page holding the given phone number and email address.
        showContactPage(null, phoneNumber, emailAddress, -1, true);
    }

    /**
     * Unlike the pages that are reused by TAG, a contact page is added on every call, each one
     * built from the values of that call.
     */
    private void showContactPage(Fragment targetFragment, String phoneNumber, String emailAddress, int requestCode, boolean animateIn) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (animateIn)
            transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);

        final ContactFragment contactFragment = (ContactFragment) fragmentManager.findFragmentByTag(ContactFragment.TAG);

        FragmentNavigator.addFragment(transaction,
                            R.id.pages_container,
                            ContactFragment.newInstance(phoneNumber, emailAddress),
                            ContactFragment.TAG,
                            targetFragment,
                            requestCode);

        transaction.commit();
    }

    /**
     * Method to show list of selected categories
     */
    private void showCategories(Fragment targetFragment, boolean save, ArrayList<String> categories, int requestCode, boolean animateIn) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (animateIn)
            transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);

        final CategoriesFragment categoriesFragment = (CategoriesFragment) fragmentManager.findFragmentByTag(CategoriesFragment.TAG);

        // As with the privacy entry page, repeated calls stack further categories pages under the
        // same TAG.
        FragmentNavigator.addFragment(
                transaction,
                R.id.pages_container,
                CategoriesFragment.newInstance(save, categories),
                CategoriesFragment.TAG,
                targetFragment,
                requestCode
        );

        transaction.commit();
    }

    /**
     * Show help list
     */
    private void showHelpPage(Fragment targetFragment, SettingsHelpElement elementType, int requestCode, boolean animateIn) {
        // The element passed in decides what HelpListFragment.newInstance is built for;
        // handleIncomingIntent calls this with a freshly constructed SettingsHelpElement.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (animateIn)
            transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);

        final HelpListFragment helpListFragment = (HelpListFragment) fragmentManager.findFragmentByTag(HelpListFragment.TAG);

        FragmentNavigator.addFragment(transaction,
                R.id.pages_container,
                HelpListFragment.newInstance(elementType),
                HelpListFragment.TAG,
                targetFragment,
                requestCode);

        transaction.commit();
    }

    /**
     * Shared by openHelpElement and openHelpElementWithAction; element, email and type go together
     * to HelpYesNoFragment.newInstance.
     */
    private void showHelpYesNo(Fragment targetFragment, SettingsHelpElement element, String email, HelpYesNoFragment.SettingsType type, int requestCode, boolean animateIn) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (animateIn)
            transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);

        final HelpYesNoFragment helpYesNoFragment = (HelpYesNoFragment) fragmentManager.findFragmentByTag(HelpYesNoFragment.TAG);

        FragmentNavigator.addFragment(transaction,
                R.id.pages_container,
                HelpYesNoFragment.newInstance(element, email, type),
                HelpYesNoFragment.TAG,
                targetFragment,
                requestCode);

        transaction.commit();
    }

    /**
     * Identity page for openIdentitySettings, added as a new page on each call.
     */
    private void showIdentityPage(Fragment targetFragment, HLIdentity identity, int requestCode, boolean animateIn) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (animateIn)
            transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);

        final IdentityFragment identityFragment = (IdentityFragment) fragmentManager.findFragmentByTag(IdentityFragment.TAG);

        FragmentNavigator.addFragment(transaction,
                R.id.pages_container,
                IdentityFragment.newInstance(identity),
                IdentityFragment.TAG,
                targetFragment,
                requestCode);

        transaction.commit();
    }

    /**
     * Redeem confirmation page
     */
    private void showRedeemPage(Fragment targetFragment, HLIdentity identity, MarketPlace marketPlace, double hlCoinPrice, int requestCode, boolean animateIn) {
        // The price arrives as the double that updateMarketPlaceIdentity received and is passed on
        // without rounding.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (animateIn)
            transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);

        final RedeemConfirmFragment redeemConfirmFragment = (RedeemConfirmFragment) fragmentManager.findFragmentByTag(RedeemConfirmFragment.TAG);

        FragmentNavigator.addFragment(transaction,
                R.id.pages_container,
                RedeemConfirmFragment.newInstance(identity, marketPlace, hlCoinPrice),
                RedeemConfirmFragment.TAG,
                targetFragment,
                requestCode);

        transaction.commit();
    }

    /**
     * Reached from showBlockedUsers. A blocked users page that already exists is shown again
     * rather than rebuilt.
     */
    private void showBlockedUsersPage(Fragment targetFragment, int requestCode, boolean animateIn) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (animateIn)
            transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);

        final BlockedUsersFragment blockedUsersFragment = (BlockedUsersFragment) fragmentManager.findFragmentByTag(BlockedUsersFragment.TAG);
        if (blockedUsersFragment == null) {

            // The cast gives the null argument the type SearchTypeEnum, which fixes the
            // newInstance signature the call binds to.
            FragmentNavigator.addFragment(transaction,
                                R.id.pages_container,
                                BlockedUsersFragment.newInstance((SearchTypeEnum) null),
                                BlockedUsersFragment.TAG,
                                targetFragment,
                                requestCode
            );
        } else {

            FragmentNavigator.showFragment(transaction,
                                blockedUsersFragment,
                                targetFragment,
                                requestCode
            );
        }

        transaction.commit();
    }

    /**
     * This screen does not handle failed requests; the method body is empty.
     */
    @Override
    public void onRequestFailed(int requestCode) {

    }

    /**
     * No-op; getLastPostPosition below also reports no position, by returning null.
     */
    @Override
    public void setLastPostPosition(int pageCount) {

    }

    /**
     * Chooses the first page from the launch intent. Both extras default to -1, and a fragment
     * code the switch does not list adds no page. For example, start passes 21, the value that
     * case 21 turns into the main settings page, along with -1.
     */
    protected void handleIncomingIntent() {
        final Intent serverNotificationIntent = getIntent();
        if(serverNotificationIntent == null)
            return;

        final int settingsType = serverNotificationIntent.getIntExtra("fragment_code", -1),
                requestCode = serverNotificationIntent.getIntExtra("request_code", -1);

        // getExtras returns null when the intent carries no extras, hence the null checks below.
        Bundle notificationBundle = serverNotificationIntent.getExtras();

        switch (settingsType) {
            case 21: {

                if (notificationBundle != null)
                    notificationBundle.containsKey("extra_param_1");

                // Every page opened from here passes animateIn false, so the first page appears
                // without the slide animation.
                showSettingsPage(null, requestCode, false);
                break;
            }

            case 11: {

                // Code 11 opens the alert page, the same page showLegacyContactTrigger opens.
                showAlertPage(null, requestCode, false);
                break;
            }

            case 12: {

                // Code 12 opens the settings list, the page openSecuritySettings also opens.
                showSettingsListPage(null, requestCode, false);
                break;
            }

            case 13: {

                // Code 13 opens the folder page with the FOLDERS type, as openFolders does.
                showFoldersPage(null, requestCode, false);
                break;
            }

            case 14: {

                if (notificationBundle != null)
                    notificationBundle.containsKey("extra_param_1");

                // Code 14 opens the section page in its PRIVACY form.
                showPrivacyPage(null, requestCode, false);
                break;
            }

            case 15: {

                if (notificationBundle != null)
                    notificationBundle.containsKey("extra_param_1");

                // Here 15 is a fragment code read from the intent and is not related to the
                // request code 15 that showPrivacyOption passes; it opens the SECURITY form of the
                // section page.
                showSecurityPage(null, requestCode, false);
                break;
            }

            case 16: {

                if (notificationBundle != null)
                    notificationBundle.containsKey("extra_param_1");

                // Code 16 opens the personal details page, the same page openPersonalDetails
                // shows.
                showProfileSectionPage(null, requestCode, false);
                break;
            }

            case 17: {

                if (notificationBundle != null)
                    notificationBundle.containsKey("extra_param_1");

                // Code 17 opens the help list for a newly constructed SettingsHelpElement, not one
                // taken from the intent.
                showHelpPage(null, new SettingsHelpElement(), requestCode, false);
                break;
            }
        }
    }

    @Override
    public void openSecuritySettings() {
        // Opens the settings list page; showSecuritySection is what opens the security section
        // itself.
        showSettingsListPage(null, -1, true);
    }

    @Override
    public void setPosition(int pageNumber) {
        // Stored as given, with no range check. getItemCount returns it, and getPostCount returns
        // it plus one.
        pageDepth = pageNumber;
    }

    @Override
    public int getItemCount() {
        return pageDepth;
    }

    /**
     * Method to show settings list view
     */
    private void showSettingsListPage(Fragment targetFragment, int requestCode, boolean animateIn) {
        // The settings list is created once and then reused by TAG, so later calls show the same
        // instance with its existing state.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (animateIn)
            transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);

        SettingsListFragment settingsListFragment = (SettingsListFragment) fragmentManager.findFragmentByTag(SettingsListFragment.TAG);

        if (settingsListFragment == null) {

            FragmentNavigator.addFragment(transaction,
                                R.id.pages_container,
                                SettingsListFragment.newInstance(),
                                SettingsListFragment.TAG,
                                targetFragment,
                                requestCode
            );
        } else {

            FragmentNavigator.showFragment(transaction,
                                settingsListFragment,
                                targetFragment,
                                requestCode
            );
        }

        transaction.commit();
    }

    /**
     * Shared by openCircles (CIRCLES) and showFoldersPage (FOLDERS); the folder type is the only
     * value that differs between them.
     */
    private void showFolderPage(Fragment targetFragment, FolderFragment.FolderType folderType, int requestCode, boolean animateIn) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (animateIn)
            transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);

        final FolderFragment folderFragment = (FolderFragment) fragmentManager.findFragmentByTag(FolderFragment.TAG);

        // A new folder page is added on each call, so moving between circles and folders stacks a
        // fresh page each time instead of reusing one.
        FragmentNavigator.addFragment(
                transaction,
                R.id.pages_container,
                FolderFragment.newInstance(folderType),
                FolderFragment.TAG,
                targetFragment,
                requestCode
        );

        transaction.commit();
    }

    /**
     * Reached from showLegacyContactTrigger and from fragment code 11; an alert page that already
     * exists is shown again rather than rebuilt.
     */
    private void showAlertPage(Fragment targetFragment, int requestCode, boolean animateIn) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (animateIn)
            transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);

        final AlertFragment alertFragment = (AlertFragment) fragmentManager.findFragmentByTag(AlertFragment.TAG);

        if (alertFragment == null) {

            FragmentNavigator.addFragment(transaction,
                                R.id.pages_container,
                                AlertFragment.newInstance(),
                                AlertFragment.TAG,
                                targetFragment,
                                requestCode
            );
        } else {

            FragmentNavigator.showFragment(transaction,
                                alertFragment,
                                targetFragment,
                                requestCode
            );
        }

        transaction.commit();
    }

    @Override
    public void onServerError(int requestCode, int errorCode) {
        // Adds nothing to BaseActivity's handling of server errors.
        super.onServerError(requestCode, errorCode);
    }

    /**
     * Privacy and security share one fragment class and one TAG; only the section value passed to
     * showSettingsSection differs.
     */
    private void showPrivacyPage(Fragment targetFragment, int requestCode, boolean animateIn) {
        showSettingsSection(targetFragment,
                            SettingsPrivacySecurityFragment.SettingsSection.PRIVACY,
                            requestCode,
                            animateIn);
    }

    /**
     * The delete account page is kept once and reused by TAG; showDeleteAccount opens it.
     */
    private void showDeleteAccountPage(Fragment targetFragment, int requestCode, boolean animateIn) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (animateIn)
            transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);

        final DeleteAccountFragment deleteAccountFragment = (DeleteAccountFragment) fragmentManager.findFragmentByTag(DeleteAccountFragment.TAG);

        if (deleteAccountFragment == null) {

            FragmentNavigator.addFragment(transaction,
                                R.id.pages_container,
                                DeleteAccountFragment.newInstance(),
                                DeleteAccountFragment.TAG,
                                targetFragment,
                                requestCode
            );
        } else {

            FragmentNavigator.showFragment(transaction,
                                deleteAccountFragment,
                                targetFragment,
                                requestCode
            );
        }

        transaction.commit();
    }

    private void showSecurityPage(Fragment targetFragment, int requestCode, boolean animateIn) {
        showSettingsSection(targetFragment,
                            SettingsPrivacySecurityFragment.SettingsSection.SECURITY,
                                requestCode,
                            animateIn);
    }

    /**
     * openNotificationSettings adds a new notifications page on each call, without looking for an
     * existing one.
     */
    private void showNotificationsPage(Fragment targetFragment, int requestCode, boolean animateIn) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (animateIn)
            transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);

        final NotificationsFragment notificationsFragment = (NotificationsFragment) fragmentManager.findFragmentByTag(NotificationsFragment.TAG);

        FragmentNavigator.addFragment(transaction,
                            R.id.pages_container,
                            NotificationsFragment.newInstance(),
                            NotificationsFragment.TAG,
                            targetFragment,
                            requestCode
        );

        transaction.commit();
    }

    /**
     * Always adds a new section page. This method and showSettingsPage are the two callers of the
     * addFragment form that takes one more argument, and both pass it the page's own TAG.
     */
    private void showSettingsSection(Fragment targetFragment, SettingsPrivacySecurityFragment.SettingsSection section, int requestCode, boolean animateIn) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (animateIn)
            transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);

        final SettingsPrivacySecurityFragment sectionFragment = (SettingsPrivacySecurityFragment) fragmentManager.findFragmentByTag(SettingsPrivacySecurityFragment.TAG);

            FragmentNavigator.addFragment(
                    transaction,
                    R.id.pages_container,
                    SettingsPrivacySecurityFragment.newInstance(section),
                    SettingsPrivacySecurityFragment.TAG,
                    targetFragment,
                    requestCode,
                    SettingsPrivacySecurityFragment.TAG
            );

        transaction.commit();
    }

    /**
     * openIdentityAssignment opens this identity assignment page, adding a fresh page on each
     * call.
     */
    private void showIdentityAssignmentPage(Fragment targetFragment, int requestCode, boolean animateIn) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (animateIn)
            transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);

        final IdentityAssignmentFragment identityAssignmentFragment = (IdentityAssignmentFragment) fragmentManager.findFragmentByTag(IdentityAssignmentFragment.TAG);

        FragmentNavigator.addFragment(transaction,
                R.id.pages_container,
                IdentityAssignmentFragment.newInstance(),
                IdentityAssignmentFragment.TAG,
                targetFragment,
                requestCode
        );

        transaction.commit();
    }

    /**
     * Main settings page, chosen by fragment code 21, which start sends. It is reused by TAG when
     * already present and otherwise added with the extra TAG argument noted in
     * showSettingsSection.
     */
    private void showSettingsPage(Fragment targetFragment, int requestCode, boolean animateIn) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (animateIn)
            transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);

        final SettingsFragment settingsFragment = (SettingsFragment) fragmentManager.findFragmentByTag(SettingsFragment.TAG);

        if (settingsFragment == null) {

            FragmentNavigator.addFragment(transaction,
                                R.id.pages_container,
                                SettingsFragment.newInstance(),
                                SettingsFragment.TAG,
                                targetFragment,
                                requestCode,
                    SettingsFragment.TAG
            );
        } else {

            FragmentNavigator.showFragment(transaction,
                                settingsFragment,
                                targetFragment,
                                requestCode
            );
        }

        transaction.commit();
    }

    /**
     * Personal details page, reused by TAG once added; openPersonalDetails and fragment code 16
     * open it.
     */
    private void showProfileSectionPage(Fragment targetFragment, int requestCode, boolean animateIn) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (animateIn)
            transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);

        final ProfileSectionFragment profileSectionFragment = (ProfileSectionFragment) fragmentManager.findFragmentByTag(ProfileSectionFragment.TAG);

        if (profileSectionFragment == null) {

            FragmentNavigator.addFragment(transaction,
                                R.id.pages_container,
                                ProfileSectionFragment.newInstance(""),
                                ProfileSectionFragment.TAG,
                                targetFragment,
                                requestCode
            );
        } else {

            FragmentNavigator.showFragment(transaction,
                                profileSectionFragment,
                                targetFragment,
                                requestCode
            );
        }

        transaction.commit();
    }

    @Override
    public void onServerResponse(int requestCode, JSONArray data) {
        // Responses go straight to BaseActivity, with nothing more done here.
        super.onServerResponse(requestCode, data);
    }

    /**
     * This screen ignores requests to switch to full screen.
     */
    @Override
    public void setFullScreen(boolean fullScreen) {
    }

    /**
     * openSupport opens this help contact page, adding a fresh page each time.
     */
    private void showHelpContactPage(Fragment targetFragment, int requestCode, boolean animateIn) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (animateIn)
            transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);

        final HelpContactFragment helpContactFragment = (HelpContactFragment) fragmentManager.findFragmentByTag(HelpContactFragment.TAG);

        FragmentNavigator.addFragment(transaction,
                R.id.pages_container,
                HelpContactFragment.newInstance(),
                HelpContactFragment.TAG,
                targetFragment,
                requestCode
        );

        transaction.commit();
    }

    private void showFoldersPage(Fragment targetFragment, int requestCode, boolean animateIn) {
        // Only sets the FOLDERS type for showFolderPage, so openFolders and fragment code 13 open
        // the same kind of page.
        showFolderPage(targetFragment, FolderFragment.FolderType.FOLDERS, requestCode, animateIn);
    }


    /**
     * Start settings page
     */
    public static void start(Context mContext) {
        // Passes an empty bundle, 21, -1 and the animation pair slide_in_top and no_animation;
        // onBackPressed uses the reverse pair, no_animation and slide_out_top, when the last page
        // closes.
        FragmentNavigator.openActivity(mContext,
                new Bundle(),
                21,
                -1,
                SettingsActivity.class,
                R.anim.slide_in_top, R.anim.no_animation);
    }

    protected void startSocketListening() {
        // serverMessageReceiver is inherited and created only once, while the listener is set
        // again on every onStart.
        if (serverMessageReceiver == null)
            serverMessageReceiver = new ServerMessageReceiver();

        serverMessageReceiver.setListener(this);
    }

    @Override
    public void setToolbarTitle(String title) {
        // Calls that arrive before onCreate binds the view are dropped.
        if (toolbarTitle != null)
            toolbarTitle.setText(title);
    }

    @Override
    public void openSupport() {
        showHelpContactPage(null, -1, true);
    }

    @Override
    public void openFolderDiary(String folderName) {
        showDiaryPage(null, folderName, -1, true);
    }

    @Override
    public void showSecuritySection() {
        showSecurityPage(null, -1, true);
    }

    @Override
    public void openPersonalDetails() {
        showProfileSectionPage(null, -1, true);
    }

    @Override
    public void openCircles() {
        showFolderPage(null, FolderFragment.FolderType.CIRCLES, -1, true);
    }

    @Override
    public void openFolders() {
        showFoldersPage(null, -1, true);
    }

    @Override
    public void showBlockedUsers() {
        showBlockedUsersPage(null, -1, true);
    }

    @Override
    public void refresh() {
        // This saves the feed state so it can be restored when the overlay opened by openCommentOverlay
        // returns. lastResult stays null until refresh() has run at least once. settingsManager
        // must already exist, which onCreate ensures.
        lastResult = settingsManager.createUpdate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first, so BaseActivity sees the result before this switch does.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 3 belongs to the PostOverlayActionActivity launched in openCommentOverlay. No
            // other request code is handled here.
            case 3:
                // With no listener the result is dropped; otherwise the listener gets lastResult
                // as it stands.
                if (resultCallback != null)
                    resultCallback.onFeedUpdate(lastResult);
                break;
        }
    }

    @Override
    public void openPostTags(Post post) {
        // A null post, or a post without tags, opens nothing.
        if (post != null) {
            if (post.hasTags()) {
                    // The tags are copied into a raw ArrayList because putParcelableArrayListExtra
                    // accepts only an ArrayList, and each element must be Parcelable when the
                    // intent is sent.
                    final ArrayList tags = new ArrayList<>();
                    tags.addAll(post.getTags());

                    final Intent tagsIntent = new Intent(this, ViewAllTagsActivity.class);
                    tagsIntent.putParcelableArrayListExtra("extra_param_1", tags);
                    tagsIntent.putExtra("extra_param_2", true);
                    startActivity(tagsIntent);
            }
        }
    }

    /**
     * A page can install a listener to take over back presses; passing null restores the default
     * path in onBackPressed.
     */
    public void setBackPressListener(BackPressListener filterListener) {
        backPressListener = filterListener;
    }

    @Override
    public int computeFeedSkip(io.realm.Realm mainRealm, TimelineFragment.FeedRequest feedRequest, boolean invite) {
        // TimelineHelper.getFeedSkip does all the work, given this activity as context along with
        // the caller's realm, request type and invite flag.
        return TimelineHelper.getFeedSkip(this, mainRealm, feedRequest, invite);
    }

    @Override
    public int getPostCount() {
        // Always one more than pageDepth: the starting 1 gives 2, and after setPosition(3) it
        // gives 4.
        return pageDepth + 1;
    }

    @Override
    public Integer getLastPostPosition() {
        // Returns null, so no stored position is reported and callers get a boxed null, not 0.
        return null;
    }

    /**
     * Messages sent here are not shown; the body is empty.
     */
    @Override
    public void showMessage(String message, View view) {

    }

    @Override
    public View getRootView() {
        // Returns null instead of a view.
        return null;
    }

    @Override
    public BaseActivity getBaseActivity() {
        // Gives callers this activity as their BaseActivity.
        return this;
    }

    @Override
    public void collapsePostSheet() {
        // Looks up the diary timeline page by the TAG that showDiaryPage uses.
        final TimelineFragment timelineFragment = (TimelineFragment) fragmentManager.findFragmentByTag(TimelineFragment.TAG);
        // The call is forwarded only when a timeline page exists, isAdded() returns true and a feed
        // controller is present. Otherwise it does nothing.
        if (timelineFragment == null || !timelineFragment.isAdded() || timelineFragment.getFeedController() == null)
            return;

        timelineFragment.getFeedController().collapsePostSheet();
    }

    @Override
    public void openCommentOverlay(String postId) {
        // The comment overlay is opened for a result with request code 3, the case
        // onActivityResult handles, so the feed snapshot taken by refresh can be handed back on
        // return.
        final Intent intent = new Intent(this, PostOverlayActionActivity.class);
        intent.putExtra("extra_param_1", postId);
        startActivityForResult(intent, 3);
    }

    @Override
    public ImageLoader getImageLoader() {
        // Creates the loader if a call comes before onCreate has made one.
        if (avatarLoader == null)
            avatarLoader = new ImageLoader();
        return avatarLoader;
    }

    @Override
    public FeedManager getFeedManager() {
        // Returns the manager made in onCreate; unlike getImageLoader, it is never created here.
        return settingsManager;
    }

    @Override
    public boolean isPostSheetExpanded() {
        final TimelineFragment timelineFragment = (TimelineFragment) fragmentManager.findFragmentByTag(TimelineFragment.TAG);
        // This reports false whenever the timeline page, the isAdded() check or the feed controller
        // would block the call, not only when the post sheet is collapsed.
        return timelineFragment != null && timelineFragment.isAdded() && timelineFragment.getFeedController() != null && timelineFragment.getFeedController().isPostSheetExpanded();
    }

    @Override
    public void setFeedListener(FeedManager.FeedListener feedListener) {
        // Replaces any earlier listener, since only one is held.
        resultCallback = feedListener;
    }

    @Override
    public void setToolbarImage(String avatarUrl) {
        // The next onResume replaces the avatar set here, because it loads currentUser's avatar
        // into the same view.
        ImageLoader.loadImage(this, avatarUrl, profilePicture);
    }

    @Override
    public void openPostOptions(String postId, boolean calledFromParent) {
        final TimelineFragment timelineFragment = (TimelineFragment) fragmentManager.findFragmentByTag(TimelineFragment.TAG);
        // This uses the same guard as collapsePostSheet, so the call is dropped when no live timeline
        // page is available.
        if (timelineFragment == null || !timelineFragment.isAdded() || timelineFragment.getFeedController() == null)
            return;

        // Forwards the post id and calledFromParent unchanged.
        timelineFragment.getFeedController().openPostOptions(postId, calledFromParent);
    }

    @Override
    public void openNotificationSettings() {
        showNotificationsPage(null, -1, true);
    }

    @Override
    public void showPrivacySection() {
        showPrivacyPage(null, -1, true);
    }

    @Override
    public void setTopPaddingEnabled(boolean enabled) {
        // Only the top padding changes: activity_margin_lg when enabled, 0 otherwise. The other
        // sides stay 0.
        if (pagesContainer != null)
            pagesContainer.setPadding(0,
                                        enabled ? getResources().getDimensionPixelSize(R.dimen.activity_margin_lg) : 0,
                    0,
                    0);
    }

    @Override
    public void setToolbarVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden toolbar takes no layout space.
        if (toolbar != null)
            toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showDeleteAccount() {
        showDeleteAccountPage(null, -1, true);
    }

    @Override
    public void openIdentityAssignment() {
        showIdentityAssignmentPage(null, -1, true);
    }

    @Override
    public void showLegacyContactTrigger() {
        // Opens the same alert page as fragment code 11.
        showAlertPage(null, -1, true);
    }

    @Override
    public NotificationDotHelper getHelper() {
        // The notifications page shows its list through this helper, made once for this screen.
        if (notificationHelper == null)
            notificationHelper = new NotificationDotHelper(this, this);
        return notificationHelper;
    }

    @Override
    public String getCurrentUserId() {
        // currentUserId is inherited from BaseActivity and returned as it is.
        return currentUserId;
    }

    @Override
    public void setAvatar(Drawable drawable) {
        // The drawable is applied only once onCreate has bound the view.
        if (profilePicture != null)
            profilePicture.setImageDrawable(drawable);
    }

    @Override
    public void openUserGuide() {
        Intent intent = new Intent(this, UserGuideActivity.class);
        // GuideMode.SETTINGS is an enum, so it goes through the Serializable putExtra overload and
        // must be read back with getSerializableExtra.
        intent.putExtra("extra_param_1", UserGuideActivity.GuideMode.SETTINGS);
        startActivity(intent);
    }

    @Override
    public void setToolbarTitle(int stringRes) {
        // Resolves the string resource and goes through the String version, so the same null check
        // on toolbarTitle applies.
        setToolbarTitle(getString(stringRes));
    }

    @Override
    public void goBackDelayed() {
        // The back press runs 300 ms later on the main thread rather than at once.
        final Handler exitHandler = new Handler();
        // The no-argument Handler binds to the looper of the calling thread, so this method must
        // be called on a thread that has one; the delay counts from this call.
        exitHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // runOnUiThread runs the body at once when it is already on the main thread, as it
                // is when the handler belongs to the main looper.
                SettingsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is cleared first; otherwise onBackPressed would hand the
                        // press back to the page instead of popping it or finishing.
                        setBackPressListener(null);
                        onBackPressed();
                    }
                });
            }
        }, 300);
    }

    @Override
    public void onBackPressed() {
        // An installed listener takes the whole back press, so no page is popped and the activity
        // stays open.
        if (backPressListener != null)
            backPressListener.onBackPressed();
        else {

            // With exactly one entry the activity finishes; a count of 0 or more than 1 takes the
            // else branch. For example, with 3 entries the toolbar and padding are restored and
            // the stack drops to 2.
            final int stackCount = fragmentManager.getBackStackEntryCount();
            if (stackCount == 1) {
                finish();
                // Called after finish to replace the default close animation with slide_out_top,
                // which mirrors the slide_in_top that start uses.
                overridePendingTransition(R.anim.no_animation, R.anim.slide_out_top);
            } else {
                // Pages may hide the toolbar through setToolbarVisible(false) or drop the
                // top padding through setTopPaddingEnabled(false). These three calls restore the
                // defaults before the previous page returns. This relies on toolbar having been
                // bound in onCreate.
                toolbar.setVisibility(View.VISIBLE);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                setTopPaddingEnabled(true);

                // super.onBackPressed pops the top back stack entry; with a count of 0 there is
                // nothing to pop, and the default handling closes the activity with the standard
                // animation.
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Ids the switch does not list fall through, and nothing happens.
        switch (v.getId()) {
            case R.id.bottom_wishes:
            case R.id.bottom_timeline:
            case R.id.bottom_profile:
            case R.id.main_action_btn: {

                // The wishes, timeline and profile buttons and the main action button all leave
                // settings through goToHome, which finishes this activity.
                goToHome(v.getId());
                break;
            }

            case R.id.back_arrow: {

                // The back arrow follows exactly the same path as the system back key.
                onBackPressed();
                break;
            }
        }
    }

    /**
     * Go to home page with indication to open specific section
     */
    private void goToHome(int navId) {
        // Example: bottom_timeline sets pageNumber 1, so HomeActivity opens with "extra_param_1"
        // set to 1, and bottom_profile gives 2; main_action_btn opens CreatePostActivityMod, and
        // bottom_wishes keeps -1 and opens WishesAccessActivity.
        boolean mainActionBtn = false;
        final Intent intent = new Intent();

        // -1 means no page number, and then no extra is added to the home intent.
        int pageNumber = -1;

        switch (navId) {
            case R.id.main_action_btn:

                mainActionBtn = true;
                break;

            case R.id.bottom_timeline:

                pageNumber = 1;
                break;

            case R.id.bottom_chats:

                pageNumber = 3;
                break;

            case R.id.bottom_profile:

                pageNumber = 2;
                break;
        }

        // The main action check comes first, then wishes, then home, so only one branch ever
        // applies.
        if (mainActionBtn) {

            intent.setClass(this, CreatePostActivityMod.class);
            intent.putExtra("extra_param_2", true);

        } else if (navId == R.id.bottom_wishes) {

            intent.setClass(this, WishesAccessActivity.class);

        } else {

            // Any id that is neither the main action nor wishes lands here; without a page number,
            // HomeActivity gets no "extra_param_1".
            intent.setClass(SettingsActivity.this, HomeActivity.class);
            if (pageNumber != -1)
                intent.putExtra("extra_param_1", pageNumber);
        }

        startActivity(intent);
        // finish follows startActivity, so settings is not left behind the next screen.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain every id looked up below, including pages_container, toolbar and
        // back_arrow.
        setContentView(R.layout.activity_settings);

        // Gives BaseActivity the root content and progress indicator ids from this layout.
        setRootContent(R.id.root_content);
        setProgressIndicator(R.id.generic_progress_indicator);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        profilePicture = (ImageView) findViewById(R.id.profile_picture);

        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);

        // The back arrow is the only view wired to onClick here, and onClick sends it to
        // onBackPressed.
        findViewById(R.id.back_arrow).setOnClickListener(this);
        pagesContainer = (FrameLayout) findViewById(R.id.pages_container);

        avatarLoader = new ImageLoader();
        // The loader and the feed manager are created before handleIncomingIntent, because the
        // first page may call back into getImageLoader or getFeedManager.
        settingsManager = new FeedManager();

        // This runs last in onCreate, so the container and the toolbar views exist before the
        // first page is added to pages_container. A recreated activity gets its pages back from
        // the fragment manager.
        if (savedInstanceState == null)
            handleIncomingIntent();
    }

    @Override
    protected void onDestroy() {
        // Clears the diary or global search state held in the shared HLPosts instance before the
        // activity is torn down, so that state does not outlive this screen.
        HLPosts.getInstance().resetPropertiesForDiaryOrGlobalSearch();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Does nothing beyond BaseActivity's own onPause.
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the toolbar loads currentUser's avatar URL again after the user
        // returns from another screen.
        ImageLoader.loadImage(this, currentUser.getAvatarURL(), profilePicture);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Sets the socket listener on each start, after super.onStart.
        startSocketListening();
    }

}
