/*
 * Each test signs a user into the server's store and seeds the data a screen fetches. It then
 * starts that screen and drives its views. Finally it checks the result intent, the next started
 * activity, Realm or the store. The row and name helpers return a RecyclerView row's view and its
 * name text.
 */
package rs.fensaria.highlanders_app.activities_and_fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import io.realm.Realm;
import rs.fensaria.highlanders_app.ServerTestBase;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.HomeActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ProfileActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ProfileNavigation;
import rs.fensaria.highlanders_app.models.HLUser;
import rs.fensaria.highlanders_app.models.Post;
import server.Store;
import us.highlanders.app.R;

/**
 * Languages, identities, a post's tags and the legacy contact choice, against the stand-in server.
 */
public class ScreensTest extends ServerTestBase {

	/**
	 * Scrolling and then idling the main looper lets the RecyclerView lay out and bind the row.
	 * findViewHolderForAdapterPosition returns null for a position that is not laid out, and this
	 * line would then throw.
	 */
	private View row(RecyclerView list, int position) {
		list.scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idle();
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String name(View row) {
		return ((TextView) row.findViewById(R.id.name)).getText().toString();
	}

	@Test
	public void languagesComeFromTheServerAndTheChosenOnesGoBack() throws Exception {
		signIn(store.addUser("ann@example.com", "secret123", "Ann Lee"));
		store.addLanguage("Latina");
		// The screen receives the languages already chosen in extra_param_1; here English is
		// chosen on entry.
		Intent intent = new Intent(context, SelectLanguageActivity.class)
				.putStringArrayListExtra("extra_param_1", new ArrayList<>(Arrays.asList("English")));
		SelectLanguageActivity screen = start(SelectLanguageActivity.class, intent);
		ListView list = screen.findViewById(R.id.language_list_view);
		// The list fills only when the server's reply arrives, so the test waits until the adapter
		// holds every stored language.
		waitFor(() -> list.getAdapter().getCount() == store.getLanguages().size());

		// The adapter is expected in the store's order, so Latina's index there is its row
		// position.
		int latina = store.getLanguages().indexOf("Latina");
		list.performItemClick(null, latina, 0);
		// Row 0 is expected to be English, chosen on entry; a second click deselects it, leaving
		// only Latina.
		list.performItemClick(null, 0, 0);
		screen.findViewById(R.id.back_arrow).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(Arrays.asList("Latina"), shadowOf(screen).getResultIntent().getStringArrayListExtra("extra_param_1"));
	}

	@Test
	public void identitiesComeFromTheServerAndTheUserSwitchesToAnInterest() throws Exception {
		Store.Account ann = store.addUser("ann@example.com", "secret123", "Ann Lee");
		signIn(ann);
		Store.Interest club = store.addInterest("Chess Club", null, "CHESS");
		// Making Ann the owner turns the club into an identity she can act as, which gives two
		// rows: her own and the club's.
		club.ownerId = ann.id;
		SelectIdentityActivity screen = start(SelectIdentityActivity.class, new Intent(context, SelectIdentityActivity.class));
		RecyclerView list = screen.findViewById(R.id.identities_rv);
		waitFor(() -> list.getAdapter().getItemCount() == 2);
		assertEquals("Ann Lee", name(row(list, 0)));

		View clubRow = row(list, 1);
		assertEquals("Chess Club", name(clubRow));
		// Picking the club switches the stored user, and the screen then finishes.
		clubRow.performClick();
		waitFor(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		HLUser user = new HLUser().readUser(Realm.getDefaultInstance());
		// After the switch, the Realm user carries the club's id and the acting-as-interest flag.
		assertTrue(user.isActingAsInterest());
		assertEquals(club.id, user.getId());
	}

	@Test
	public void aTagOfAPostOpensItsProfile() throws Exception {
		Store.Account ann = store.addUser("ann@example.com", "secret123", "Ann Lee");
		Store.Account bob = store.addUser("bob@example.com", "secret123", "Bob Stone");
		Store.Interest club = store.addInterest("Chess Club", null, "CHESS");
		signIn(ann);
		Store.Post stored = store.addPost(bob.id, "text", "Our match", null);
		// The tags list the club before Ann, which sets the row order checked below.
		stored.tags.addAll(Arrays.asList(club.id, ann.id));
		// Built from the store's JSON as Ann sees it, so the tags arrive as the app's own objects,
		// ready to pass as parcelables.
		Post post = new Post().deserializeToClass(store.postJson(stored, ann.id));

		// As Home opens it for a post's tags
		Intent intent = new Intent(context, ViewAllTagsActivity.class)
				.putParcelableArrayListExtra("extra_param_1", new ArrayList<>(post.getTags()))
				.putExtra("extra_param_2", true);
		// No waitFor is needed here: the tags come in the intent, so the rows exist without a
		// server reply.
		ViewAllTagsActivity screen = start(ViewAllTagsActivity.class, intent);
		RecyclerView list = screen.findViewById(R.id.base_list);
		assertEquals("Chess Club", name(row(list, 0)));
		row(list, 0).performClick();
		Intent profile = shadowOf(screen).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(club.id, profile.getStringExtra("extra_param_2"));
		// The club was given no owner here, and its profile opens as INTEREST_NOT_CLAIMED.
		assertEquals(ProfileNavigation.RelationType.INTEREST_NOT_CLAIMED, profile.getSerializableExtra("extra_param_1"));

		// The user's own tag leads to the own profile page of Home.
		assertEquals("Ann Lee", name(row(list, 1)));
		row(list, 1).performClick();
		Intent home = shadowOf(screen).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// Home is started with 2 in extra_param_1, instead of a ProfileActivity being started.
		assertEquals(2, home.getIntExtra("extra_param_1", 0));
	}

	@Test
	public void theLegacyContactIsPickedFromThePagedAndSearchedInnerCircle() throws Exception {
		Store.Account ann = store.addUser("ann@example.com", "secret123", "Ann Lee");
		for (int i = 0; i < 25; i++)
			store.addFriends(ann.id, store.addUser("f" + i + "@example.com", "secret123", "Friend " + i).id);
		signIn(ann);
		ActivityController<LegacyContactSelectionActivity> controller =
				Robolectric.buildActivity(LegacyContactSelectionActivity.class).setup();
		LegacyContactSelectionActivity screen = controller.get();
		RecyclerView list = screen.findViewById(R.id.generic_rv);
		// The first load returns 20 rows, the page size the rest of this test depends on.
		waitFor(() -> list.getAdapter().getItemCount() == 20);

		// Scrolling to the end brings the next page; coming back shows the first page again.
		list.scrollBy(0, 100000);
		waitFor(() -> list.getAdapter().getItemCount() == 25);
		// Pausing and resuming reloads from the first page, which drops the five extra rows.
		controller.pause().resume();
		waitFor(() -> list.getAdapter().getItemCount() == 20);

		((EditText) screen.findViewById(R.id.search_field)).setText("Friend 2");
		waitFor(() -> list.getAdapter().getItemCount() == 6);   // Friend 2, 20..24
		// The test relies on Friend 2 being the first search result.
		View friend = row(list, 0);
		assertEquals("Friend 2", name(friend));
		friend.performClick();
		// The tap opens a confirm dialog whose positive button sits in the dialog's custom view.
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		dialog.getCustomView().findViewById(R.id.button_positive).performClick();
		waitFor(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The row view kept from before the tap still shows the sent marker, so the request state
		// is set on that row.
		assertEquals(View.VISIBLE, friend.findViewById(R.id.request_sent).getVisibility());
		// The store records the request on Friend 2's account, holding Ann's id.
		assertEquals(Arrays.asList(ann.id), store.findUserByEmail("f2@example.com").legacyContactRequests);
	}
}
