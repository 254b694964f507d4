/*
 * Exercises the wishes feature against the test server's store: the access screen, the
 * step-by-step wizard, saved wishes, the legacy contact picker, phone verification and the post
 * preview. In WishesActivity the current step is whichever fragment sits in pages_container. The
 * helpers walk it in order: typeName fills the name step, pick taps a list element by name,
 * tickFirstFriend handles recipients, and each finishes with next, which waits until the Next
 * button is enabled. Every helper first waits for the expected step type with a view, because
 * steps and their rows arrive after server replies. Assertions read wishes, records and account
 * fields back from the store.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.wishes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import rs.fensaria.highlanders_app.ServerTestBase;
import rs.fensaria.highlanders_app.activities_and_fragments.LegacyContactSelectionActivity;
import rs.fensaria.highlanders_app.models.HLPosts;
import rs.fensaria.highlanders_app.models.Post;
import rs.fensaria.highlanders_app.models.WishListElement;
import server.Store;
import us.highlanders.app.R;

/**
 * Wishes: the access screen (hearts, legacy contact, preferred interest), the wizard storing a wish,
 * saved wishes (open, delete), the caller ID verification and the post preview.
 */
public class WishesTest extends ServerTestBase {

	private Store.Account me;
	private Store.Account friend;

	/**
	 * Unlike signing in at once, this lets tests change me's fields before calling signIn
	 * themselves.
	 */
	private void signInWithFriend() throws Exception {
		me = store.addUser("me@example.com", "secret", "Me Myself");
		friend = store.addUser("friend@example.com", "secret", "Good Friend");
		store.addFriends(me.id, friend.id);
	}

	/** Hearts, a legacy contact and a preferred interest, as the server keeps them. */
	private void fulfilRequirements() {
		// The access test shows 1,000 hearts in its inactive text, so this amount meets that
		// requirement; the other two fields are set on the account directly.
		store.addHearts(me.id, 1000);
		me.legacyContactId = friend.id;
		me.preferredInterestId = store.addInterest("Hiking", null, "HIKE").id;
	}

	private Fragment page(WishesActivity wishes) {
		// Null before the wizard has added its first step.
		return wishes.getSupportFragmentManager().findFragmentById(R.id.pages_container);
	}

	/** Waits for the step of the type to show its list, then taps the element with the name. */
	private void pick(WishesActivity wishes, Class<?> step, String name) throws Exception {
		// Waits for the right step type, a created view and a non-empty list, since the elements
		// load after the step appears.
		BooleanSupplier shown = () -> step.isInstance(page(wishes)) && page(wishes).getView() != null
				&& ((ListView) page(wishes).getView().findViewById(R.id.base_list)).getCount() > 0;
		waitFor(shown);
		ListView list = page(wishes).getView().findViewById(R.id.base_list);
		// Clicks every element whose name matches, passing the position as both position and id;
		// if none matches, nothing is clicked and next waits for a button that was never enabled.
		for (int i = 0; i < list.getCount(); i++)
			if (name.equals(((WishListElement) list.getItemAtPosition(i)).getName()))
				list.performItemClick(null, i, i);
		next(wishes);
	}

	private void next(WishesActivity wishes) throws Exception {
		View next = wishes.findViewById(R.id.wish_next_btn);
		// Next stays disabled until the step has a valid choice, so tapping it early would do
		// nothing.
		waitFor(next::isEnabled);
		next.performClick();
	}

	private ActivityController<WishesActivity> buildWizardFromAccess() throws Exception {
		WishesAccessActivity access = start(WishesAccessActivity.class, new Intent(context, WishesAccessActivity.class));
		// layout_wishes_active is shown only once the requirements are met, as the first test
		// checks with it GONE.
		waitFor(() -> access.findViewById(R.id.layout_wishes_active).getVisibility() == View.VISIBLE);
		access.findViewById(R.id.create_wish_btn).performClick();
		// The create button only asks to start WishesActivity; its intent is taken from the access
		// screen's shadow and set up through create, start and resume, and the controller is
		// returned so a test can drive the lifecycle later.
		return Robolectric.buildActivity(WishesActivity.class, shadowOf(access).getNextStartedActivity()).setup();
	}

	private WishesActivity openWizardFromAccess() throws Exception {
		return buildWizardFromAccess().get();
	}

	/** At the recipients step, chooses specific members and ticks the first friend; returns their list. */
	private RecyclerView tickFirstFriend(WishesActivity wishes) throws Exception {
		waitFor(() -> page(wishes) instanceof WishRecipientsFragment && page(wishes).getView() != null);
		View step = page(wishes).getView();
		// Choosing specific members makes the step load the friends into generic_rv; the holder
		// check waits for the first one to be bound.
		step.findViewById(R.id.specific_members).performClick();
		RecyclerView friends = step.findViewById(R.id.generic_rv);
		waitFor(() -> friends.findViewHolderForAdapterPosition(0) != null);
		friends.findViewHolderForAdapterPosition(0).itemView.performClick();
		return friends;
	}

	private void typeName(WishesActivity wishes, String name) throws Exception {
		// The name step is the wizard's first, so this also waits for the wizard to show.
		waitFor(() -> page(wishes) instanceof WishNameFragment && page(wishes).getView() != null);
		EditText field = page(wishes).getView().findViewById(R.id.wish_name);
		field.setText(name);
		next(wishes);
	}

	@Test
	public void accessNeedsTheHeartsThenTheWizardStoresTheWish() throws Exception {
		signInWithFriend();
		signIn(me);
		me.legacyContactId = friend.id;
		me.preferredInterestId = store.addInterest("Hiking", null, "HIKE").id;
		WishesAccessActivity gate = start(WishesAccessActivity.class, new Intent(context, WishesAccessActivity.class));
		// Without hearts, the inactive text names the 1,000 needed and the create area stays
		// hidden.
		waitFor(() -> ((TextView) gate.findViewById(R.id.claim_inactive)).getText().toString().contains("1,000"));
		assertEquals(View.GONE, gate.findViewById(R.id.layout_wishes_active).getVisibility());

		// Hearts added after the gate loaded; buildWizardFromAccess starts a new access screen
		// that reads them again.
		store.addHearts(me.id, 1000);
		WishesActivity wishes = openWizardFromAccess();
		typeName(wishes, "For my friends");
		pick(wishes, WishListFragment.class, "Share my posts");
		pick(wishes, WishFilterFragment.class, "All my posts");
		pick(wishes, WishListFragment.class, "On a date");
		// the picker's element comes with its step from the server
		waitFor(() -> page(wishes) instanceof WishPickerFragment && wishes.getTitleView().getText().toString().equals("The date"));
		next(wishes);

		tickFirstFriend(wishes);
		next(wishes);

		// The wizard finishing marks the wish saved. Its steps JSON must hold share_all, a "year"
		// key and friend's id, and is the assertion message so a failure prints it.
		waitFor(wishes::isFinishing);
		Store.Wish wish = store.getWishes(me.id).get(0);
		assertEquals("For my friends", wish.name);
		String steps = wish.steps.toString();
		assertTrue(steps, steps.contains("share_all") && steps.contains("\"year\"") && steps.contains(friend.id));
	}

	@Test
	public void wizardSendsTheEmailOfTheWish() throws Exception {
		signInWithFriend();
		fulfilRequirements();
		signIn(me);
		WishesActivity wishes = openWizardFromAccess();
		typeName(wishes, "A letter");
		pick(wishes, WishListFragment.class, "Send an e-mail");

		waitFor(() -> page(wishes) instanceof WishSendEmailFragment && page(wishes).getView() != null);
		View step = page(wishes).getView();
		((EditText) step.findViewById(R.id.email_to)).setText("sister@example.com");
		((EditText) step.findViewById(R.id.email_subject)).setText("Goodbye");
		((EditText) step.findViewById(R.id.email_message)).setText("Thank you for everything.");
		next(wishes);

		waitFor(wishes::isFinishing);
		// The e-mail goes out as a 1606 record addressed as typed, and the wish's steps refer to
		// it by emailID.
		assertEquals("sister@example.com", store.getRecords(1606).get(0).getJSONObject("email").getString("to"));
		assertTrue(store.getWishes(me.id).get(0).steps.toString().contains("emailID"));
	}

	@Test
	public void savedWishOpensForEditingAndIsDeleted() throws Exception {
		signInWithFriend();
		signIn(me);
		// A saved wish with no steps, enough for the list row and the editor's name.
		Store.Wish saved = store.saveWish(me.id, null, "Old name", new JSONArray());
		SavedWishesActivity list = start(SavedWishesActivity.class, new Intent(context, SavedWishesActivity.class));
		RecyclerView rows = list.findViewById(R.id.base_list);
		waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null);
		assertEquals("Old name", ((TextView) rows.findViewHolderForAdapterPosition(0).itemView
				.findViewById(R.id.wish_name)).getText().toString());

		rows.findViewHolderForAdapterPosition(0).itemView.performClick();
		// Tapping the row opens the wizard for editing, its first step filled with the saved name.
		WishesActivity editing = start(WishesActivity.class, shadowOf(list).getNextStartedActivity());
		waitFor(() -> page(editing) != null && page(editing).getView() != null);
		assertEquals("Old name", ((EditText) page(editing).getView().findViewById(R.id.wish_name)).getText().toString());

		// Delete asks for confirmation first; after it, the wish is gone from the store and the
		// empty state is shown.
		rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_delete).performClick();
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
		waitFor(() -> store.getWish(saved.id) == null && list.findViewById(R.id.no_result).getVisibility() == View.VISIBLE);
	}

	@Test
	public void phoneVerificationReachesTheServer() throws Exception {
		signInWithFriend();
		fulfilRequirements();
		me.phoneNumber = "+381601234567";
		signIn(me);
		WishesActivity wishes = openWizardFromAccess();
		typeName(wishes, "Call");
		pick(wishes, WishListFragment.class, "Call a friend");

		// Waits for both the step and a code issued by the store, and the screen must show exactly
		// that code.
		waitFor(() -> page(wishes) instanceof VerifyPhoneFragment && store.getCallerIdCode(me.id) != null);
		View step = page(wishes).getView();
		TextView code = step.findViewById(R.id.phone_code);
		waitFor(() -> code.getText().toString().equals(store.getCallerIdCode(me.id)));
		// The code is not yet confirmed in the store, so this check must fail.
		next(wishes);
		// not called yet: the check fails and a retry asks for a new code
		waitFor(() -> step.findViewById(R.id.retry_btn).getVisibility() == View.VISIBLE);
		assertEquals(context.getString(R.string.wish_verification_failed),
				((TextView) step.findViewById(R.id.result)).getText().toString());
		// Retry must bring a different code and the code layout back to full alpha before the test
		// confirms it.
		String oldCode = code.getText().toString();
		step.findViewById(R.id.retry_btn).performClick();
		waitFor(() -> !code.getText().toString().equals(oldCode)
				&& step.findViewById(R.id.layout_verification_code).getAlpha() == 1f);

		// Confirms the code now shown, so the next check passes and the wizard moves on to
		// WishSearchFragment.
		store.confirmCallerId(me.id, code.getText().toString());
		next(wishes);

		waitFor(() -> page(wishes) instanceof WishSearchFragment);
	}

	@Test
	public void legacyContactRequestReachesTheServer() throws Exception {
		signInWithFriend();
		signIn(me);
		WishesAccessActivity gate = start(WishesAccessActivity.class, new Intent(context, WishesAccessActivity.class));
		waitFor(() -> gate.findViewById(R.id.wishes_action_btn_legacy).isEnabled());
		gate.findViewById(R.id.wishes_action_btn_legacy).performClick();
		LegacyContactSelectionActivity legacy = start(LegacyContactSelectionActivity.class,
				shadowOf(gate).getNextStartedActivity());

		RecyclerView contacts = legacy.findViewById(R.id.generic_rv);
		waitFor(() -> contacts.findViewHolderForAdapterPosition(0) != null);
		// friend is me's only friend here, so the first contact is friend and the confirmed
		// request lands on friend's account.
		contacts.findViewHolderForAdapterPosition(0).itemView.performClick();
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
		waitFor(legacy::isFinishing);
		assertTrue(friend.legacyContactRequests.contains(me.id));
	}

	@Test
	public void postPreviewShowsThePost() throws Exception {
		signInWithFriend();
		signIn(me);
		Store.Post post = store.addPost(me.id, "text", "My last words", "My last words");
		// The preview reads its post from the HLPosts instance rather than its intent, so it must
		// be set before starting; postJson renders the post as me sees it.
		HLPosts.getInstance().setSelectedPostForWish(new Post().deserializeToClass(store.postJson(post, me.id)));
		PostPreviewActivity preview = start(PostPreviewActivity.class, new Intent(context, PostPreviewActivity.class));
		assertEquals("Me Myself", ((TextView) preview.findViewById(R.id.post_enlarge_author)).getText().toString());
		assertEquals("My last words", ((TextView) preview.findViewById(R.id.post_text_view)).getText().toString());
		assertEquals(View.VISIBLE, preview.findViewById(R.id.prev_post_text).getVisibility());
	}

	/** With the wishes open to the user, the wizard at the filter step of sharing the posts, its rows shown. */
	private WishesActivity openFilterStep() throws Exception {
		signInWithFriend();
		fulfilRequirements();
		signIn(me);
		WishesActivity wishes = openWizardFromAccess();
		typeName(wishes, "Shared");
		pick(wishes, WishListFragment.class, "Share my posts");
		// Exactly two rows, with All my posts at position 0, which the filter tests rely on.
		waitFor(() -> page(wishes) instanceof WishFilterFragment && page(wishes).getView() != null
				&& ((ListView) page(wishes).getView().findViewById(R.id.base_list)).getCount() == 2);
		return wishes;
	}

	@Test
	public void filterStepKeepsOnlyTheRowTappedLast() throws Exception {
		WishesActivity wishes = openFilterStep();
		ListView rows = page(wishes).getView().findViewById(R.id.base_list);
		// Tapping 0, then 1, then 0 again must leave only All my posts selected and Next enabled.
		rows.performItemClick(null, 0, 0);
		rows.performItemClick(null, 1, 1);
		rows.performItemClick(null, 0, 0);
		StringBuilder chosen = new StringBuilder();
		for (int i = 0; i < rows.getCount(); i++)
			if (((WishListElement) rows.getItemAtPosition(i)).isSelected())
				chosen.append(((WishListElement) rows.getItemAtPosition(i)).getName());
		assertEquals("All my posts", chosen.toString());
		assertTrue(wishes.findViewById(R.id.wish_next_btn).isEnabled());
	}

	@Test
	public void tickedRecipientsStayTickedWhenTheUserComesBack() throws Exception {
		signInWithFriend();
		fulfilRequirements();
		signIn(me);
		ActivityController<WishesActivity> wizard = buildWizardFromAccess();
		WishesActivity wishes = wizard.get();
		typeName(wishes, "Soon");
		pick(wishes, WishListFragment.class, "Share my posts");
		pick(wishes, WishFilterFragment.class, "All my posts");
		pick(wishes, WishListFragment.class, "As soon as possible");
		RecyclerView friends = tickFirstFriend(wishes);

		// the user leaves the app and comes back: the step loads its friends again
		wizard.pause().stop().start().resume();
		View progress = wishes.findViewById(R.id.generic_progress_indicator);
		waitFor(() -> progress.getVisibility() != View.VISIBLE && friends.findViewHolderForAdapterPosition(0) != null);
		assertTrue(friends.findViewHolderForAdapterPosition(0).itemView.isActivated());
	}

	/** The gallery's pictures: a file of the app's cache folder, by its name. */
	public static class GalleryPictures extends android.content.ContentProvider {
		@Override public boolean onCreate() { return true; }

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] {android.provider.OpenableColumns.SIZE});
			cursor.addRow(new Object[] {new java.io.File(getContext().getCacheDir(), uri.getLastPathSegment()).length()});
			return cursor;
		}

		@Override public String getType(android.net.Uri uri) { return "image/png"; }
		@Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
		@Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void goingBackWhileThePictureOfTheEmailUploadsKeepsTheWizard() throws Exception {
		signInWithFriend();
		fulfilRequirements();
		signIn(me);
		// An 8×8 PNG in the cache, so the size from the provider and the stream registered below
		// describe the same bytes.
		java.io.File picture = new java.io.File(context.getCacheDir(), "sea.png");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
			android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		android.net.Uri picked = android.net.Uri.parse("content://wish.pictures/sea.png");
		// The authority matches the URI, so size queries reach GalleryPictures while the shadow
		// resolver serves the picture's content.
		Robolectric.setupContentProvider(GalleryPictures.class, "wish.pictures");
		shadowOf(context.getContentResolver()).registerInputStream(picked, new java.io.FileInputStream(picture));
		WishesActivity wishes = openWizardFromAccess();
		typeName(wishes, "A letter");
		pick(wishes, WishListFragment.class, "Send an e-mail");

		waitFor(() -> page(wishes) instanceof WishSendEmailFragment && page(wishes).getView() != null);
		View step = page(wishes).getView();
		// Attach starts a picker for a result, which the test answers with the picture; one
		// attachment view must then appear.
		step.findViewById(R.id.send_email_attach).performClick();
		shadowOf(wishes).receiveResult(shadowOf(wishes).getNextStartedActivityForResult().intent,
				android.app.Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(1, ((android.view.ViewGroup) step.findViewById(R.id.send_email_attached_file)).getChildCount());
		((EditText) step.findViewById(R.id.email_to)).setText("sister@example.com");
		((EditText) step.findViewById(R.id.email_subject)).setText("Goodbye");
		((EditText) step.findViewById(R.id.email_message)).setText("The sea, as I saw it.");
		next(wishes);

		// back at once, before the upload's progress text is due
		wishes.onBackPressed();
		waitFor(() -> page(wishes) instanceof WishListFragment);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertTrue(page(wishes) instanceof WishListFragment);
	}

	@Test
	public void legacyContactsPageThroughTheCircleAndASearchShowsOnlyItsMatches() throws Exception {
		signInWithFriend();
		// With friend that makes 25 friends: the first page shows 20 and scrolling to the end
		// loads the other 5.
		for (int i = 1; i <= 24; i++)
			store.addFriends(me.id, store.addUser("climber" + i + "@example.com", "secret", "Climber " + i).id);
		signIn(me);
		WishesAccessActivity gate = start(WishesAccessActivity.class, new Intent(context, WishesAccessActivity.class));
		waitFor(() -> gate.findViewById(R.id.wishes_action_btn_legacy).isEnabled());
		gate.findViewById(R.id.wishes_action_btn_legacy).performClick();
		LegacyContactSelectionActivity legacy = start(LegacyContactSelectionActivity.class,
				shadowOf(gate).getNextStartedActivity());
		RecyclerView contacts = legacy.findViewById(R.id.generic_rv);
		waitFor(() -> contacts.getAdapter().getItemCount() == 20);

		contacts.scrollBy(0, 100000);
		waitFor(() -> contacts.getAdapter().getItemCount() >= 25);
		// Idling one more second checks that no further page is loaded beyond the 25.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(25, contacts.getAdapter().getItemCount());

		// Climber 1 and Climber 10 to 19
		((EditText) legacy.findViewById(R.id.search_field)).setText("Climber 1");
		// 1 + 10 = 11 matches; Good Friend does not contain the search text.
		waitFor(() -> contacts.getAdapter().getItemCount() == 11);
	}

	@Test
	public void aRecycledFilterRowShowsTheWordsOfItsOwnElement() throws Exception {
		WishesActivity wishes = openFilterStep();
		ListView list = page(wishes).getView().findViewById(R.id.base_list);
		// Selecting row 0 and then row 1 leaves row 1 selected, which expands its child_layout.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		waitFor(() -> list.getChildCount() == 2 && list.getChildAt(1).findViewById(R.id.child_layout).getVisibility() == View.VISIBLE);
		View row = list.getChildAt(1);
		// Turns on the filter and adds the word beach, which IME_ACTION_NEXT commits.
		row.findViewById(R.id.filter_switch).performClick();
		row.findViewById(R.id.add_filter_btn).performClick();
		EditText word = row.findViewById(R.id.add_filter_word_et);
		word.setText("beach");
		word.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_NEXT);

		// the list reuses the row for the other element, and makes a new one for this element
		list.getAdapter().getView(0, row, list);
		// The reused row must be reset to element 0: its text, an unchecked switch and one child
		// in the words container. A fresh row for element 1 keeps its switch on and beach as its
		// first word.
		assertEquals("All my posts", ((TextView) row.findViewById(R.id.action_text)).getText().toString());
		org.junit.Assert.assertFalse(((android.widget.CompoundButton) row.findViewById(R.id.filter_switch)).isChecked());
		assertEquals(1, ((android.view.ViewGroup) row.findViewById(R.id.filter_words_container)).getChildCount());
		View again = list.getAdapter().getView(1, null, list);
		assertTrue(((android.widget.CompoundButton) again.findViewById(R.id.filter_switch)).isChecked());
		assertEquals("beach", ((TextView) ((android.view.ViewGroup) again.findViewById(R.id.filter_words_container))
				.getChildAt(0).findViewById(R.id.filter)).getText().toString());
	}

	@Test
	public void aSavedWishWithoutCoverShowsNoOtherWishsCover() throws Exception {
		signInWithFriend();
		signIn(me);
		for (int i = 1; i <= 30; i++)
			store.saveWish(me.id, null, "Wish " + i, new JSONArray()).coverURL = i > 15 ? null
					: "android.resource://" + context.getPackageName() + "/" + R.drawable.ic_placeholder_image;
		SavedWishesActivity saved = start(SavedWishesActivity.class, new Intent(context, SavedWishesActivity.class));
		RecyclerView rows = saved.findViewById(R.id.base_list);
		// Waits until the last visible row has loaded its cover, so rows holding covers exist
		// before scrolling.
		waitFor(() -> rows.getChildCount() > 0 && ((android.widget.ImageView) rows.getChildAt(rows.getChildCount() - 1)
				.findViewById(R.id.wish_preview)).getDrawable() != null);

		// the rows of the first wishes, with their covers, come back for the last ones
		rows.scrollBy(0, 100000);
		// Waits for the last wish to be bound, then idles 500 ms for late image loads; every row
		// now on screen is expected to show no cover.
		waitFor(() -> rows.findViewHolderForAdapterPosition(29) != null);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		for (int i = 0; i < rows.getChildCount(); i++)
			org.junit.Assert.assertNull(((android.widget.ImageView) rows.getChildAt(i).findViewById(R.id.wish_preview)).getDrawable());
	}
}
