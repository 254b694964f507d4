/*
 * Checks Home's search page and GlobalSearchActivity against a server's store. search signs in a
 * new user, opens Home on page 0 via extra_param_1, finds the GlobalSearchFragment among Home's
 * fragments and types the query. Results come asynchronously, so tests poll pageText, which idles
 * the main looper and gathers the text of every visible TextView on the page. findWithText finds a
 * row by its exact text so a test can tap its parent or grandparent. An activity started by a tap
 * is taken from Robolectric's started-intent queue and started by hand.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.global_search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import rs.fensaria.highlanders_app.ServerTestBase;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.HomeActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ProfileActivity;
import server.Store;
import us.highlanders.app.R;

/**
 * Global search: Home's search page lists the matching interests, people and posts; "view more"
 * pages through one type's results; a tap opens the profile; a story opens the feed of the search
 * at that story; no match shows the empty state.
 */
public class GlobalSearchTest extends ServerTestBase {

	/**
	 * Both are set by search, which each test but the last calls before using them.
	 */
	private HomeActivity home;
	private Fragment searchPage;

	private void search(String query) throws Exception {
		signIn(store.addUser("me@example.com", "secret1", "Me Myself"));
		home = start(HomeActivity.class, new Intent(context, HomeActivity.class).putExtra("extra_param_1", 0));
		// Idles so Home's fragments are attached before they are searched; if several match, the
		// last one is kept.
		idle();
		for (Fragment fragment : home.getSupportFragmentManager().getFragments())
			if (fragment instanceof GlobalSearchFragment)
				searchPage = fragment;
		((EditText) searchPage.getView().findViewById(R.id.search_field)).setText(query);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/**
	 * Depth-first walk: a visible TextView gives its text plus a newline, and a hidden view or
	 * group contributes nothing; e.g. a visible row with a visible "A" and a gone "B" yields
	 * "A\n". The search field is an EditText, so the query text is included too.
	 */
	private static String texts(View view) {
		if (view instanceof TextView)
			return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "\n" : "";
		StringBuilder texts = new StringBuilder();
		if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.append(texts(((ViewGroup) view).getChildAt(i)));
		return texts.toString();
	}

	/**
	 * Depth-first, first exact match in child order, ignoring visibility; returns null when
	 * nothing matches, so a caller's getParent would then throw.
	 */
	private static View findWithText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findWithText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	private String pageText() {
		idle();
		return texts(searchPage.getView());
	}

	@Test
	public void queryListsMatchingInterestsPeopleAndPosts() throws Exception {
		store.addInterest("Mountain Club", null, "MTN1");
		Store.Account guide = store.addUser("guide@example.com", "pw", "Mountain Guide");
		store.addUser("other@example.com", "pw", "Sea Sailor");
		store.addPost(guide.id, "text", "Up the mountain", "Up the mountain");
		search("mountain");

		// The guide appears only when results have come back, so the rest is read after that.
		waitFor(() -> pageText().contains("Mountain Guide"));
		String shown = pageText();
		// The message shows the page text on failure; the non-matching user must be absent.
		assertTrue(shown, shown.contains("Mountain Club") && !shown.contains("Sea Sailor"));
		RecyclerView sections = searchPage.getView().findViewById(R.id.generic_rv);
		// The list holds one section per result type, three here.
		assertEquals(3, sections.getAdapter().getItemCount());
		// The posts section at index 2 is laid out only after scrolling to it.
		sections.scrollToPosition(2);
		assertTrue(pageText(), pageText().contains("Up the mountain"));
	}

	@Test
	public void viewMorePagesThroughOneTypeAndATapOpensTheProfile() throws Exception {
		// 25 matching users exceed the 20 that the results list loads first, so a second page must
		// bring the other 5.
		for (int i = 1; i <= 25; i++)
			store.addUser("climber" + i + "@example.com", "pw", "Climber " + i);
		search("climber");
		waitFor(() -> pageText().contains("Climber 1"));

		((ViewGroup) searchPage.getView().findViewById(R.id.grid_layout)).getChildAt(20).performClick();
		Intent more = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		GlobalSearchActivity results = start(GlobalSearchActivity.class, more);
		RecyclerView list = results.findViewById(R.id.base_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);
		// Scrolls 100000 px to the end so the list loads its next page, reaching all 25 users.
		list.scrollBy(0, 100000);
		waitFor(() -> list.getAdapter().getItemCount() == 25);

		list.scrollToPosition(24);
		idle();
		list.findViewHolderForAdapterPosition(24).itemView.performClick();
		Intent profile = shadowOf(results).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		// The profile intent carries the tapped user's id in extra_param_2, here the 25th climber.
		assertEquals(store.findUserByEmail("climber25@example.com").id, profile.getStringExtra("extra_param_2"));
	}

	@Test
	public void tappingAPersonOnTheSearchPageOpensTheProfile() throws Exception {
		Store.Account guide = store.addUser("guide@example.com", "pw", "Mountain Guide");
		search("guide");
		waitFor(() -> pageText().contains("Mountain Guide"));

		((View) findWithText(searchPage.getView(), "Mountain Guide").getParent()).performClick();
		Intent profile = shadowOf(home).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertTrue(profile.getExtras().toString(), profile.getExtras().toString().contains(guide.id));
	}

	@Test
	public void aStoryOpensTheFeedOfTheSearchTextAtThatStory() throws Exception {
		Store.Account guide = store.addUser("guide@example.com", "pw", "Mountain Guide");
		// Five stories match "mountain" and one does not, so the search's feed must hold exactly
		// five.
		for (int day = 1; day <= 5; day++)
			store.addPost(guide.id, "text", "Mountain day " + day, "Mountain day " + day);
		store.addPost(guide.id, "text", "Sea day", "Sea day");
		search("mountain");
		waitFor(() -> pageText().contains("Mountain day 4"));

		((View) findWithText(searchPage.getView(), "Mountain day 4").getParent().getParent()).performClick();
		GlobalSearchActivity feed = start(GlobalSearchActivity.class, shadowOf(home).getNextStartedActivity());
		RecyclerView list = feed.findViewById(R.id.generic_rv);
		// the five stories of the search text, newest first, at the second
		waitFor(() -> list.getAdapter().getItemCount() == 5);
		idle();
		// Newest first puts Mountain day 5 at position 0, so the tapped day 4 must be the first
		// visible item at position 1.
		assertEquals(1, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
	}

	@Test
	public void queryWithoutMatchShowsTheEmptyState() throws Exception {
		store.addUser("other@example.com", "pw", "Sea Sailor");
		search("zzz");
		// The empty state shows once the server answers with no match.
		waitFor(() -> searchPage.getView().findViewById(R.id.no_result).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aRecreatedFeedKeepsOnePageAndBackLeavesIt() throws Exception {
		signIn(store.addUser("me@example.com", "secret1", "Me Myself"));
		// startWithParams queues its intent on the application; a controller is built from it so
		// the activity can be recreated.
		GlobalSearchActivity.startWithParams(context, "mountain", null, null, null, null, null);
		org.robolectric.android.controller.ActivityController<GlobalSearchActivity> feed = org.robolectric.Robolectric
				.buildActivity(GlobalSearchActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		idle();
		feed.recreate();
		idle();
		// After recreation the back stack still holds one entry, not a second copy, and a single
		// back press finishes the activity.
		assertEquals(1, feed.get().getSupportFragmentManager().getBackStackEntryCount());
		feed.get().onBackPressed();
		assertTrue(feed.get().isFinishing());
	}
}
