/*
 * Robolectric tests that drive the profile screens through their views as the signed-in user
 * would, and check what they show against a fake server store and what they write back to it. Each
 * test seeds the inherited store with accounts, interests, categories, posts or friendships. It
 * then starts a screen through a ProfileActivity starter, or starts HomeActivity on its profile
 * page. From there it taps labels found by walking the view tree and polls with waitFor until the
 * expected text appears. The text helpers join the labels of visible TextViews, each followed by
 * '|', so a check for "Ben Fox|" is not met by a longer label that merely starts with those words.
 * Several tests recreate, or pause and resume, the activity controller to check that lists,
 * filters and open choices survive.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;
import rs.fensaria.highlanders_app.ServerTestBase;
import rs.fensaria.highlanders_app.activities_and_fragments.SelectIdentityActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.SelectLanguageActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.HomeActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineFragment;
import rs.fensaria.highlanders_app.models.HLUser;
import server.Store;
import us.highlanders.app.R;

/**
 * Profile, tried as Ann: her own profile on Home's page 2 and Ben's profile show the server's
 * data; following an interest lists her among its followers; she names Ben her sibling; she sees
 * her interests, browses a category, follows a new interest and looks at similar ones; she searches
 * her inner circle page by page; she opens the second post of one of her lists in her diary, at
 * that post, and deletes it there; she switches to her interest and back; she chooses languages.
 */
public class ProfileTest extends ServerTestBase {

	/**
	 * Created fresh before each test; ann is the account signed in for every test, ben the other
	 * user the screens show.
	 */
	private Store.Account ann, ben;

	@Before
	public void addUsers() throws Exception {
		ann = store.addUser("ann@example.rs", "secret1", "Ann Lee");
		ben = store.addUser("ben@example.rs", "secret2", "Ben Fox");
		// Signing in comes after both accounts exist, so every screen below opens as ann's own.
		signIn(ann);
	}

	/** The profile host the last starter call opened. */
	private ActivityController<ProfileActivity> buildStarted() {
		// The starter call only queues its intent on the application; getNextStartedActivity takes
		// that intent off the queue, so each starter call can be consumed once, and a second read
		// finds nothing and fails at getComponent.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
		// The queued intent, extras included, builds the real activity; setup() runs it through
		// create, start and resume so its fragments attach.
		return Robolectric.buildActivity(ProfileActivity.class, next).setup();
	}

	/**
	 * For tests that need only the activity, not the controller used to recreate or restart it.
	 */
	private ProfileActivity openStarted() {
		return buildStarted().get();
	}

	/**
	 * Depth-first walk that appends every visible TextView's text followed by '|'; a visible
	 * layout holding "Ann Lee" and "1 followers" gives "Ann Lee|1 followers|".
	 */
	private static String texts(View view) {
		StringBuilder all = new StringBuilder();
		// A hidden view returns before recursing, so nothing under it is read whatever its
		// children's own visibility.
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView)
			all.append(((TextView) view).getText()).append('|');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				all.append(texts(((ViewGroup) view).getChildAt(i)));
		return all.toString();
	}

	/**
	 * Only the area the pages are shown in is read; text outside pages_container never counts.
	 */
	private static String screen(Activity activity) {
		return texts(activity.findViewById(R.id.pages_container));
	}

	/** The view of the screen shown under the tag, null when there is none. */
	private static View view(ProfileActivity activity, String tag) {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		// A fragment that exists but has not created its view yet also yields null, so callers
		// check for null before reading texts.
		return fragment != null ? fragment.getView() : null;
	}

	private void waitForText(Activity activity, String text) throws InterruptedException {
		// The trailing '|' means the text must end a label: "Ben Fox" would not be found in a
		// label "Ben Foxes".
		waitFor(() -> screen(activity).contains(text + "|"));
	}

	/** Clicks the shown text, or the row or button holding it. */
	private static boolean click(View view, String text) {
		// Hidden views and their subtrees are skipped, so text on a page not shown cannot be
		// clicked.
		if (view.getVisibility() != View.VISIBLE)
			return false;
		// Children are searched before the view itself, in child order, and the first match ends
		// the search.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (click(((ViewGroup) view).getChildAt(i), text))
					return true;
		// Only an exact whole-text match counts: "Follow" does not match "Unfollow".
		if (!(view instanceof TextView) || !text.equals(((TextView) view).getText().toString()))
			return false;
		// Climbs from the label to the nearest clickable ancestor, so a plain label inside a
		// clickable row clicks the row; the loop stops at the root, whose parent is not a View.
		for (View clicked = view; clicked != null; clicked = clicked.getParent() instanceof View ? (View) clicked.getParent() : null)
			if (clicked.isClickable())
				return clicked.performClick();
		// The label is shown but nothing at or above it is clickable.
		return false;
	}

	/**
	 * Fails with "no <text>" when the label is not found among the visible pages.
	 */
	private static void click(Activity activity, String text) {
		assertTrue("no " + text, click(activity.findViewById(R.id.pages_container), text));
	}

	/** Home's profile page, null before it shows. */
	private static ProfileFragment homeProfile(HomeActivity home) {
		return shownPage(home, ProfileFragment.class);
	}

	@Test
	public void ownAndOtherProfileShowTheServersData() throws Exception {
		// The other account follows ann before Home opens, so her page must show one follower
		// taken from the server.
		ben.following.add(ann.id);
		HomeActivity home = start(HomeActivity.class, new Intent(context, HomeActivity.class).putExtra("extra_param_1", 2));
		waitFor(() -> homeProfile(home) != null && texts(homeProfile(home).getView()).contains("Ann Lee|1 followers|"));

		// Another user's profile, opened as a non-friend; with no followers, "0 followers" must be
		// followed directly by the Follow button.
		ProfileActivity.startWithRelation(context, ProfileNavigation.RelationType.NOT_FRIEND, ben.id, 1);
		ProfileActivity profile = openStarted();
		waitForText(profile, "Ben Fox");
		assertTrue(screen(profile).contains("0 followers|Follow|"));
	}

	@Test
	public void switchingIdentityChangesTheEntriesOfHomesProfilePage() throws Exception {
		// Owning an interest gives ann a second identity, so the identity list must hold exactly
		// two entries.
		Store.Interest club = store.addInterest("Chess Club", null, "CHESS");
		club.ownerId = ann.id;
		// The controller is kept so Home can be paused and resumed around the result delivery
		// below.
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
				new Intent(context, HomeActivity.class).putExtra("extra_param_1", 2)).setup();
		HomeActivity home = controller.get();
		// Switches to the interest first, then back to the personal identity, checking the profile
		// page after each.
		for (String identity : new String[] {"Chess Club", "Ann Lee"}) {
			waitFor(() -> homeProfile(home) != null);
			homeProfile(home).getView().findViewById(R.id.identity_btn).performClick();
			// The identity button's intent is taken from Home's shadow, started by hand, and
			// reused as the request in receiveResult.
			Intent intent = shadowOf(home).getNextStartedActivity();
			SelectIdentityActivity select = start(SelectIdentityActivity.class, intent);
			RecyclerView list = select.findViewById(R.id.identities_rv);
			waitFor(() -> list.getAdapter().getItemCount() == 2);
			// Lets the list lay out its rows; click searches only views that already exist.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(click(list, identity));
			// Finishing is the sign that the picker has set its result.
			waitFor(select::isFinishing);
			// The result goes in between pause and resume, the order in which Android returns a
			// result to an activity that is coming back.
			controller.pause();
			shadowOf(home).receiveResult(intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
			controller.resume();
			boolean interest = identity.equals("Chess Club");
			waitFor(() -> homeProfile(home) != null && texts(homeProfile(home).getView()).contains(identity + "|"));
			// An interest identity shows the followers button and hides the circle button; the
			// personal identity shows the reverse.
			assertEquals(interest, homeProfile(home).getView().findViewById(R.id.followers_btn).getVisibility() == View.VISIBLE);
			assertEquals(interest, homeProfile(home).getView().findViewById(R.id.circle_btn).getVisibility() != View.VISIBLE);
		}
	}

	@Test
	public void chosenLanguagesShowAsChosenWhenThePickerOpensAgain() throws Exception {
		// Adds one language to those the store already has; the picker must list them all.
		store.addLanguage("Latina");
		HomeActivity home = start(HomeActivity.class, new Intent(context, HomeActivity.class).putExtra("extra_param_1", 2));
		waitFor(() -> homeProfile(home) != null);
		homeProfile(home).getView().findViewById(R.id.label_languages).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		SelectLanguageActivity picker = start(SelectLanguageActivity.class, intent);
		ListView list = picker.findViewById(R.id.language_list_view);
		waitFor(() -> list.getAdapter().getCount() == store.getLanguages().size());
		// Clicks by the index Latina has in the store's list, so the test relies on the adapter
		// keeping the store's order.
		list.performItemClick(null, store.getLanguages().indexOf("Latina"), 0);
		picker.findViewById(R.id.back_arrow).performClick();
		// The picker's result is handed back to Home by hand, as Robolectric does not route it.
		shadowOf(home).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		homeProfile(home).getView().findViewById(R.id.label_languages).performClick();
		// Reopening the picker must pass the saved choice: only "Latina" in the list extra.
		assertEquals(Arrays.asList("Latina"), shadowOf(home).getNextStartedActivity().getStringArrayListExtra("extra_param_1"));
	}

	@Test
	public void followingChangesTheFollowersListed() throws Exception {
		Store.Interest hiking = store.addInterest("Hiking", null, null);
		// An interest nobody owns opens as INTEREST_NOT_CLAIMED.
		ProfileActivity.startWithRelation(context, ProfileNavigation.RelationType.INTEREST_NOT_CLAIMED, hiking.id, 1);
		ProfileActivity profile = openStarted();
		waitForText(profile, "0 followers");

		click(profile, "Follow");
		waitForText(profile, "1 followers");
		// The follow must reach the store, not just change the count shown.
		assertTrue(store.follows(ann.id, hiking.id));
		// The followers page must list the new follower under the interest's title.
		click(profile, profile.getString(R.string.all_followers));
		waitForText(profile, "Ann Lee");
		assertTrue(screen(profile).contains("Followers of Hiking|"));

		// Back returns to the interest profile, whose button must now read Unfollow.
		profile.onBackPressed();
		waitForText(profile, "Unfollow");
		click(profile, "Unfollow");
		waitForText(profile, "0 followers");
		assertFalse(store.follows(ann.id, hiking.id));
	}

	@Test
	public void familyRelationIsAddedWithItsRelationship() throws Exception {
		// Friends are listed as members, so Ben shows on the members page.
		store.addFriends(ann.id, ben.id);
		ProfileActivity.startWithMembers(context, "Ann Lee", null, null);
		ProfileActivity profile = openStarted();
		waitForText(profile, "Ben Fox");

		click(profile, "Ben Fox");
		waitForText(profile, "Sibling");
		// Choosing Sibling must be stored on the server in lowercase and also in the local Realm
		// user.
		click(profile, "Sibling");
		waitFor(() -> "sibling".equals(ann.relations.get(ben.id)));
		waitFor(() -> {
			// A fresh read on each poll, so the relationship is seen once the app has written it
			// to Realm.
			HLUser user = new HLUser().readUser(Realm.getDefaultInstance());
			return user.getFamilyRelationships() != null && user.getFamilyRelationships().size() == 1;
		});
	}

	@Test
	public void myInterestsShowAndANewOneIsFollowedFromItsCategory() throws Exception {
		Store.Category music = store.addCategory("Music");
		store.addCategory("Games");
		Store.Interest jazz = store.addInterest("Jazz", null, null), blues = store.addInterest("Blues", null, null);
		jazz.categories.add(music.id);
		blues.categories.add(music.id);
		// Ann already follows Jazz, so her interests start at one.
		ann.interests.add(jazz.id);
		ProfileActivity.startWithUsers(context, ann.id, "Ann Lee", null);
		ProfileActivity profile = openStarted();
		waitForText(profile, "My interests (1)");
		assertTrue(screen(profile).contains("Jazz|"));

		// Follow on her own profile opens the category browser instead of following anything.
		click(profile, "Follow");
		waitForText(profile, "Games");
		click(profile, "Music");
		waitForText(profile, "Blues");
		// The Music category lists both of its interests, the followed Jazz included.
		assertTrue(screen(profile).contains("Jazz|"));
		click(profile, "Blues");
		waitForText(profile, "0 followers");
		click(profile, "Follow");
		waitFor(() -> ann.interests.contains(blues.id));

		// Three backs: Blues to Music, Music to the category list, the list to the profile, which
		// must then count two interests.
		for (int back = 0; back < 3; back++)
			profile.onBackPressed();
		waitForText(profile, "My interests (2)");
		assertTrue(screen(profile).contains("Blues|"));
	}

	@Test
	public void similarInterestsShareACategory() throws Exception {
		Store.Category music = store.addCategory("Music");
		Store.Interest jazz = store.addInterest("Jazz", null, null), blues = store.addInterest("Blues", null, null);
		store.addInterest("Chess", null, null);
		jazz.categories.add(music.id);
		blues.categories.add(music.id);
		// Jazz's similar list: Blues shares Music with it and Chess shares no category, so only
		// Blues may appear.
		ProfileActivity.startWithSimilar(context, jazz.id, "Jazz", null);
		ProfileActivity profile = openStarted();
		waitForText(profile, "Blues");
		assertTrue(screen(profile).contains("Similar to Jazz|"));
		assertFalse(screen(profile).contains("Chess"));
	}

	@Test
	public void profileSearchReturnsMatchingUsersPageByPage() throws Exception {
		for (int i = 1; i <= 25; i++)
			store.addFriends(ann.id, store.addUser("f" + i + "@example.rs", "secret", String.format("Friend %02d", i)).id);
		store.addFriends(ann.id, ben.id);
		ProfileActivity.startWithCommunity(context, ann.id, "Ann Lee", null, false);
		ProfileActivity profile = openStarted();
		waitForText(profile, Store.INNER_CIRCLE);
		// view_more opens the inner circle's own list page.
		click(profile, profile.getString(R.string.view_more));
		waitFor(() -> view(profile, ProfileListFragment.TAG) != null
				&& texts(view(profile, ProfileListFragment.TAG)).contains("Friend 01|"));

		((EditText) view(profile, ProfileListFragment.TAG).findViewById(R.id.search_field)).setText("Friend");
		// Typing into the list's search field must bring up the search page over it.
		waitFor(() -> view(profile, ProfileSearchFragment.TAG) != null
				&& texts(view(profile, ProfileSearchFragment.TAG)).contains("Friend 01|"));
		RecyclerView results = view(profile, ProfileSearchFragment.TAG).findViewById(R.id.generic_rv);
		// The first page of results holds 20 of the 25 matching friends.
		assertEquals(20, results.getAdapter().getItemCount());
		assertTrue(texts(view(profile, ProfileSearchFragment.TAG)).contains(profile.getString(R.string.title_search_profile)));
		// A scroll far beyond the end reaches the last row, which is expected to ask for the next
		// page.
		results.scrollBy(0, 100000);
		// the 25 friends of the name, Ben left out
		waitFor(() -> results.getAdapter().getItemCount() == 25);
	}

	@Test
	public void aListsPostOpensTheDiaryAtThatPostWhereItIsDeleted() throws Exception {
		List<String> travels = new ArrayList<>();
		for (int day = 1; day <= 4; day++)
			travels.add(store.addPost(ann.id, "text", "Day " + day, "Day " + day).id);
		Store.Post trip = store.addPost(ann.id, "text", "Trip", "Trip"), hike = store.addPost(ann.id, "text", "Hike", "Hike");
		store.addPost(ann.id, "text", "Unlisted", "Unlisted");
		travels.addAll(Arrays.asList(trip.id, hike.id));
		// A list is stored as ordered post ids under its name; "Unlisted" is left out of it.
		ann.lists.put("Travels", travels);
		// the diary button of her own profile
		ProfileActivity.startProfile(context);
		ProfileActivity profile = openStarted();
		waitForText(profile, "Travels");

		// Tapping a post in the list opens the diary timeline.
		click(profile, "Trip");
		waitFor(() -> view(profile, TimelineFragment.TAG) != null);
		RecyclerView diary = view(profile, TimelineFragment.TAG).findViewById(R.id.generic_rv);
		// the posts of the list (not the other post of hers), the newest first, at the one tapped
		waitFor(() -> diary.getAdapter().getItemCount() == 6);
		shadowOf(Looper.getMainLooper()).idle();
		// Newest first puts Hike, added last, at position 0 and the tapped Trip at 1, so the diary
		// must open scrolled to row 1.
		assertEquals(1, ((LinearLayoutManager) diary.getLayoutManager()).findFirstVisibleItemPosition());
		assertTrue(texts(diary.findViewHolderForAdapterPosition(1).itemView).startsWith("Trip|"));

		// The row's more_options opens a menu whose delete item is in the activity's own view
		// tree.
		diary.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.more_options).performClick();
		assertEquals(View.VISIBLE, profile.findViewById(R.id.item_delete).getVisibility());
		profile.findViewById(R.id.item_delete).performClick();
		waitFor(() -> diary.getAdapter().getItemCount() == 5);
		// Deleting must remove the post from the store, not just from the list: 6 rows become 5.
		assertEquals(null, store.getPost(trip.id));
	}

	@Test
	public void aFamilySearchStillFiltersWhenTheListReloads() throws Exception {
		store.addFriends(ann.id, ben.id);
		store.addFriends(ann.id, store.addUser("cid@example.rs", "secret3", "Cid Moss").id);
		ProfileActivity.startWithMembers(context, "Ann Lee", null, null);
		ActivityController<ProfileActivity> controller = buildStarted();
		ProfileActivity profile = controller.get();
		waitForText(profile, "Cid Moss");
		((EditText) profile.findViewById(R.id.search_field)).setText("Be");
		// Idling runs the filter: "Be" keeps Ben Fox and drops Cid Moss.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(screen(profile).contains("Cid Moss|"));

		// back to the screen, where a new member of hers is listed too
		store.addFriends(ann.id, store.addUser("bea@example.rs", "secret4", "Bea Lin").id);
		// Stopping and restarting reloads the list; the text still in the search field must filter
		// the reloaded rows.
		controller.pause().stop().start().resume();
		waitForText(profile, "Bea Lin");
		assertTrue(screen(profile).contains("Ben Fox|"));
		assertFalse(screen(profile).contains("Cid Moss|"));
	}

	@Test
	public void aCategoryOnTwoPagesOfAnInterestSearchKeepsTheInterestsOfBoth() throws Exception {
		List<Store.Category> genres = new ArrayList<>();
		for (int i = 1; i <= 20; i++)
			genres.add(store.addCategory(String.format("Genre %02d", i)));
		// the first page: one band of each genre; the second: more bands of the first genre
		for (int i = 1; i <= 25; i++)
			store.addInterest(String.format("Band %02d", i), null, null).categories.add(genres.get(i <= 20 ? i - 1 : 0).id);
		ProfileActivity.startWithUsers(context, ann.id, "Ann Lee", null);
		ProfileActivity profile = openStarted();
		// Ann has no interests yet.
		waitForText(profile, "My interests (0)");
		click(profile, "Follow");
		// This page is registered under its CLASS_NAME, not a TAG.
		waitFor(() -> view(profile, FollowNewInterestFragment.CLASS_NAME) != null);
		((EditText) view(profile, FollowNewInterestFragment.CLASS_NAME).findViewById(R.id.search_field)).setText("Band");
		waitFor(() -> view(profile, ProfileSearchFragment.TAG) != null
				&& texts(view(profile, ProfileSearchFragment.TAG)).contains("Band 01|"));
		RecyclerView results = view(profile, ProfileSearchFragment.TAG).findViewById(R.id.generic_rv);
		// The first page gives 20 bands, each under its own genre title: 40 rows.
		assertEquals(40, results.getAdapter().getItemCount());

		results.scrollBy(0, 100000);
		// Waits for the second page to arrive before counting.
		waitFor(() -> results.getAdapter().getItemCount() > 40);
		shadowOf(Looper.getMainLooper()).idle();
		// 20 genre titles and the 25 bands, "Band 01" still under the first genre
		assertEquals(45, results.getAdapter().getItemCount());
		// Back at the top, Band 01 must still be in the merged list.
		results.scrollToPosition(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(texts(results).contains("Band 01|"));
	}

	@Test
	public void aClaimedSimilarInterestOpensAsClaimed() throws Exception {
		Store.Category music = store.addCategory("Music");
		Store.Interest jazz = store.addInterest("Jazz", null, null), blues = store.addInterest("Blues", null, null);
		jazz.categories.add(music.id);
		blues.categories.add(music.id);
		// Owned by ben, so opening Blues from the similar list must pass INTEREST_CLAIMED.
		blues.ownerId = ben.id;
		ProfileActivity.startWithSimilar(context, jazz.id, "Jazz", null);
		ProfileActivity profile = openStarted();
		waitForText(profile, "Blues");

		click(profile, "Blues");
		waitForText(profile, "0 followers");
		Fragment shown = profile.getSupportFragmentManager().findFragmentByTag(ProfileFragment.TAG);
		// The relation type is read from the shown ProfileFragment's arguments.
		assertEquals(ProfileNavigation.RelationType.INTEREST_CLAIMED, shown.getArguments().getSerializable("extra_param_1"));
	}

	@Test
	public void aSinglePostIsShownOnceAfterTheScreenTurns() throws Exception {
		Store.Post post = store.addPost(ann.id, "text", "Mine", "Mine");
		ActivityController<SinglePostActivity> controller = Robolectric.buildActivity(SinglePostActivity.class,
				new Intent(context, SinglePostActivity.class).putExtra("extra_param_1", post.id)).setup();
		waitFor(() -> texts(controller.get().findViewById(R.id.root_content)).startsWith("Mine|"));

		// recreate destroys the activity and builds a new one from its saved state, as a screen
		// turn does.
		controller.recreate();
		SinglePostActivity single = controller.get();
		waitFor(() -> texts(single.findViewById(R.id.root_content)).startsWith("Mine|"));
		// the timeline the activity had, not a second one put over it
		assertEquals(1, single.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void aMembersRelationshipsStayWhenTheScreenTurns() throws Exception {
		store.addFriends(ann.id, ben.id);
		ProfileActivity.startWithMembers(context, "Ann Lee", null, null);
		ActivityController<ProfileActivity> controller = buildStarted();
		waitForText(controller.get(), "Ben Fox");
		// Opens the relationship choices before the screen turns.
		click(controller.get(), "Ben Fox");
		waitForText(controller.get(), "Sibling");

		controller.recreate();
		ProfileActivity profile = controller.get();
		waitForText(profile, "Sibling");
		assertTrue(screen(profile).contains("Ben Fox|"));
		click(profile, "Sibling");
		// The choices restored after the turn must still store the relationship.
		waitFor(() -> "sibling".equals(ann.relations.get(ben.id)));
	}

	@Test
	public void theCircleListStaysWhenTheScreenTurns() throws Exception {
		// more than a page of them, so the circle has a list of its own
		for (int i = 1; i <= 20; i++)
			store.addFriends(ann.id, store.addUser("f" + i + "@example.rs", "secret", "Friend " + i).id);
		store.addFriends(ann.id, ben.id);
		// Starts on the community page, which must show the inner circle.
		ProfileActivity.startWithCommunity(context, ann.id, "Ann Lee", null, false);
		ActivityController<ProfileActivity> controller = buildStarted();
		waitForText(controller.get(), Store.INNER_CIRCLE);
		click(controller.get(), controller.get().getString(R.string.view_more));
		waitFor(() -> view(controller.get(), ProfileListFragment.TAG) != null
				&& texts(view(controller.get(), ProfileListFragment.TAG)).contains("Friend 1|"));

		// After the turn, the list page must come back on top with its rows.
		controller.recreate();
		ProfileActivity profile = controller.get();
		waitFor(() -> view(profile, ProfileListFragment.TAG) != null
				&& texts(view(profile, ProfileListFragment.TAG)).contains("Friend 1|"));
		// The inner circle's title must be the first label on the restored list page.
		assertTrue(texts(view(profile, ProfileListFragment.TAG)).startsWith(Store.INNER_CIRCLE + "|"));
	}
}
