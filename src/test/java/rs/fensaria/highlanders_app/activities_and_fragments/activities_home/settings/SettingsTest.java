/*
 * Robolectric tests that walk the settings screens by tapping the rows of each page's ListView by
 * position, then check what the pages show and what the fake store receives. openSettings creates
 * an account owning a non-profit interest, signs in, and starts SettingsActivity from the intent
 * its start() call queues. Each tap, back and text read is followed by idle, so 400 ms of the main
 * looper's posted work runs before the next check. page() is the fragment shown in
 * pages_container, and texts() gathers its labels one per line. Rows are addressed by fixed index,
 * so changing the order of settings rows changes what each test opens.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import io.realm.Realm;
import rs.fensaria.highlanders_app.ServerTestBase;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ProfileSectionFragment;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.wishes.WishesAccessActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_login.LoginActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_user_guide.GuideImageFragment;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_user_guide.UserGuideActivity;
import rs.fensaria.highlanders_app.models.HLUser;
import server.Store;
import us.highlanders.app.R;

/**
 * Settings: the main list and its pages, blocked users, post visibility, delete account, help
 * feedback, the user guide and support feedback, redeeming hearts and log out, driven from the main
 * list as a user does.
 */
public class SettingsTest extends ServerTestBase {

	/**
	 * Set by openSettings, or directly by the last test, which creates no interest.
	 */
	private Store.Account me;
	private Store.Interest charity;

	private SettingsActivity openSettings() throws Exception {
		me = store.addUser("me@example.com", "secret1", "Me Myself");
		// An owned non-profit interest appears on the main list and can hold hearts to redeem.
		charity = store.addInterest("Helping Hands", null, "HELP1");
		charity.ownerId = me.id;
		charity.nonProfit = true;
		signIn(me);
		SettingsActivity.start(context);
		// start() only queues the intent; it is taken from the application's shadow and launched
		// here.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		SettingsActivity settings = start(SettingsActivity.class, intent);
		idle();
		return settings;
	}

	private void idle() {
		// Advances the main looper's clock by 400 ms and runs every task due by then, delayed
		// posts included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private Fragment page(SettingsActivity settings) {
		// Whatever fragment sits in pages_container at the moment: the current page.
		return settings.getSupportFragmentManager().findFragmentById(R.id.pages_container);
	}

	/**
	 * Depth-first, the view itself before its children, first match in child order; visibility is
	 * ignored, and null means no view of that type.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The texts the current page shows, rows included. */
	private String texts(View view) {
		// A TextView's text is taken even when it is hidden; only ViewGroups are skipped when not
		// visible. Labels "Account" and "Privacy" give "Account\nPrivacy\n".
		if (view instanceof TextView)
			return ((TextView) view).getText() + "\n";
		StringBuilder texts = new StringBuilder();
		if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.append(texts(((ViewGroup) view).getChildAt(i)));
		return texts.toString();
	}

	private String pageText(SettingsActivity settings) {
		// Idles first so the page reflects any pending updates before it is read.
		idle();
		return texts(page(settings).getView());
	}

	private void tapRow(SettingsActivity settings, int position) {
		ListView list = find(page(settings).getView(), ListView.class);
		// The adapter builds a fresh row for the position, so rows not on screen can be tapped
		// too; the position doubles as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	private void back(SettingsActivity settings) {
		settings.onBackPressed();
		idle();
	}

	private void confirmDialog() {
		// The latest dialog must be a MaterialDialog with a custom view holding button_positive,
		// or the cast fails.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((MaterialDialog) dialog).getCustomView().findViewById(R.id.button_positive).performClick();
		idle();
	}

	@Test
	public void mainListOpensEachPageWithTheServersData() throws Exception {
		SettingsActivity settings = openSettings();
		String main = pageText(settings);
		assertTrue(main, main.contains("Personal details") && main.contains("Helping Hands"));

		// Row 0 opens ProfileSectionFragment; each back returns to the main list before the next
		// tap.
		tapRow(settings, 0);
		assertTrue(page(settings) instanceof ProfileSectionFragment);
		back(settings);
		tapRow(settings, 1);
		waitFor(() -> pageText(settings).contains("Helping Hands"));
		back(settings);
		// Row 2 opens a page of its own; its row 0 leads to a page showing "Blocked users" and its
		// row 1 to one showing "Delete account".
		tapRow(settings, 2);
		tapRow(settings, 0);
		assertTrue(pageText(settings).contains("Blocked users"));
		back(settings);
		tapRow(settings, 1);
		assertTrue(pageText(settings).contains("Delete account"));
		back(settings);
		// Two backs: out of the sub-page, then out of row 2's page.
		back(settings);
		tapRow(settings, 4);
		assertTrue(page(settings) instanceof HelpContactFragment);
	}

	@Test
	public void unblockingRemovesTheUserFromTheBlockedList() throws Exception {
		SettingsActivity settings = openSettings();
		Store.Account other = store.addUser("other@example.com", "pw", "Blocked Person");
		// Blocked in the store after settings opened; the list page must fetch it when it opens.
		me.blocked.add(other.id);
		tapRow(settings, 2);
		tapRow(settings, 0);
		tapRow(settings, 2);
		waitFor(() -> pageText(settings).contains("Blocked Person"));

		RecyclerView list = page(settings).getView().findViewById(R.id.generic_rv);
		list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.unblock_btn).performClick();
		// Unblocking asks for confirmation first, so the change is only expected after the
		// positive button.
		confirmDialog();
		waitFor(() -> me.blocked.isEmpty() && !pageText(settings).contains("Blocked Person"));
	}

	@Test
	public void chosenPostVisibilityIsStoredOnTheServer() throws Exception {
		SettingsActivity settings = openSettings();
		Store.Account friend = store.addUser("friend@example.com", "pw", "Close Friend");
		// Only circle members can be chosen, so the friend is put in the inner circle.
		store.addToCircle(me.id, Store.INNER_CIRCLE, friend.id);
		tapRow(settings, 2);
		tapRow(settings, 0);
		tapRow(settings, 1);
		tapRow(settings, 0);
		waitFor(() -> pageText(settings).contains("Close Friend"));

		RecyclerView list = page(settings).getView().findViewById(R.id.selections_list);
		// Selects the first person; leaving with back is expected to send the choice.
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		back(settings);
		waitFor(() -> me.settings.get(0) != null);
		JSONObject visibility = me.settings.get(0);
		assertEquals(0, visibility.getInt("value"));
		assertEquals(friend.id, visibility.getJSONArray("values").getString(0));
		// After saving, back must land on the privacy and security page.
		waitFor(() -> page(settings) instanceof SettingsPrivacySecurityFragment);
	}

	@Test
	public void deletingTheAccountWithAReasonLogsOut() throws Exception {
		SettingsActivity settings = openSettings();
		tapRow(settings, 2);
		tapRow(settings, 1);
		tapRow(settings, 1);
		View page = page(settings).getView();
		((EditText) page.findViewById(R.id.reason_message)).setText("Too busy");
		// Both checkboxes are ticked before the delete button.
		page.findViewById(R.id.checkbox_sure).performClick();
		page.findViewById(R.id.checkbox_hearts).performClick();
		page.findViewById(R.id.btn_delete_account).performClick();

		// Deleting must close settings, start login, remove the account and record the reason
		// given.
		waitFor(settings::isFinishing);
		assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertNull(store.findUserByEmail("me@example.com"));
		assertEquals("Too busy", store.getRecords(1819).get(0).getString("reason"));
	}

	@Test
	public void helpFeedbackIsSent() throws Exception {
		SettingsActivity settings = openSettings();
		// count - 1 reaches the last row however many rows the main list has.
		tapRow(settings, find(page(settings).getView(), ListView.class).getCount() - 1);
		waitFor(() -> pageText(settings).contains("Account"));
		tapRow(settings, 0);
		waitFor(() -> pageText(settings).contains("How do I delete my account?"));
		tapRow(settings, 0);
		waitFor(() -> pageText(settings).contains("Open Settings > Security"));

		page(settings).getView().findViewById(R.id.checkbox_yes).performClick();
		// Answering yes and leaving must send one feedback record with the user's id.
		back(settings);
		waitFor(() -> store.getRecords(1821).size() == 1);
		JSONObject feedback = store.getRecords(1821).get(0);
		assertEquals("YES", feedback.getString("actionType"));
		assertEquals(me.id, feedback.getString("userID"));
		waitFor(() -> page(settings) instanceof HelpListFragment);
	}

	@Test
	public void redeemingHeartsTakesThemFromTheIdentity() throws Exception {
		SettingsActivity settings = openSettings();
		// Hearts are given after settings opened; the redeem page must read them when it opens.
		store.addHearts(charity.id, 1000);
		tapRow(settings, 5);
		waitFor(() -> pageText(settings).contains("Red Cross"));
		((EditText) page(settings).getView().findViewById(R.id.edit_amount)).setText("5");
		RecyclerView places = page(settings).getView().findViewById(R.id.base_list);
		// With the amount 5, the confirm page must show 500; confirming leaves 1000 - 500 = 500
		// hearts.
		places.findViewHolderForAdapterPosition(0).itemView.performClick();
		idle();
		assertTrue(page(settings) instanceof RedeemConfirmFragment);
		assertTrue(pageText(settings), pageText(settings).contains("500"));

		page(settings).getView().findViewById(R.id.confirm_btn).performClick();
		waitFor(() -> page(settings).getView().findViewById(R.id.confirm_overlay).getVisibility() == View.VISIBLE);
		assertEquals(500, store.getHearts(charity.id));
	}

	@Test
	public void logOutReturnsTheAppToAGuest() throws Exception {
		SettingsActivity settings = openSettings();
		page(settings).getView().findViewById(R.id.button_logout).performClick();
		// Logout asks for confirmation; afterwards the local Realm user must no longer be valid.
		confirmDialog();

		assertTrue(settings.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertFalse(new HLUser().readUser(Realm.getDefaultInstance()).isValid());
	}

	@Test
	public void theBottomBarOpensTheWishes() throws Exception {
		SettingsActivity settings = openSettings();
		settings.findViewById(R.id.bottom_wishes).performClick();
		assertEquals(WishesAccessActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		// Opening the wishes also finishes settings.
		assertTrue(settings.isFinishing());
	}

	@Test
	public void theSupportPageOpensTheUserGuideAtItsFirstPage() throws Exception {
		SettingsActivity settings = openSettings();
		tapRow(settings, 4);
		// Row 4 opens the help contact page, and its row 0 starts the user guide.
		tapRow(settings, 0);
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(UserGuideActivity.class.getName(), intent.getComponent().getClassName());

		UserGuideActivity guide = start(UserGuideActivity.class, intent);
		idle();
		assertEquals(0, ((ViewPager) guide.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(View.GONE, guide.findViewById(R.id.bottom_bar).getVisibility());
		Fragment first = guide.getSupportFragmentManager().getFragments().get(0);
		assertTrue(first instanceof GuideImageFragment && first.getView().isShown());
		// The first guide page must be the image fragment showing user_guide_0.
		assertEquals(R.drawable.user_guide_0, first.getArguments().getInt("extra_param_1"));

		// "Send feedback": the words reach the support, the page closes without an error
		tapRow(settings, 1);
		((EditText) page(settings).getView().findViewById(R.id.message_et)).setText("Great app");
		// Leaving the feedback page is what sends the message.
		back(settings);
		waitFor(() -> page(settings) instanceof HelpContactFragment);
		assertEquals("Great app", store.getRecords(1821).get(0).getString("feedback"));
		// No toast at all, error or otherwise, may appear.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void aCircleRowScrolledInAfterTheFixedCirclesShowsItsOpenButton() throws Exception {
		SettingsActivity settings = openSettings();
		me.circles.put("Family", new java.util.ArrayList<String>());
		for (int i = 1; i <= 30; i++)
			me.circles.put(String.format("Circle %02d", i), new java.util.ArrayList<String>());
		tapRow(settings, 0);
		// Row 0 of the main list, then row 2 of its page, lead to the circles list.
		tapRow(settings, 2);
		waitFor(() -> pageText(settings).contains("Circle 01"));

		// the rows of "Inner circle" and "Family" scroll away and come back for other circles
		ListView list = find(page(settings).getView(), ListView.class);
		// Scrolling one full list height moves the fixed circles off screen.
		list.scrollListBy(list.getHeight());
		idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			assertTrue(((TextView) row.findViewById(R.id.circle_name)).getText().toString().startsWith("Circle"));
			assertEquals(View.VISIBLE, row.findViewById(R.id.btn_edit).getVisibility());
		}
	}

	@Test
	public void chosenUsersAreFoundByNameAndStoredAfterTheScreenTurnsAndTheAppReturns() throws Exception {
		me = store.addUser("me@example.com", "secret1", "Me Myself");
		signIn(me);
		Store.Account friend = store.addUser("friend@example.com", "pw", "Close Friend");
		store.addToCircle(me.id, Store.INNER_CIRCLE, friend.id);
		store.addToCircle(me.id, Store.INNER_CIRCLE, store.addUser("other@example.com", "pw", "Other Person").id);
		SettingsActivity.start(context);
		org.robolectric.android.controller.ActivityController<SettingsActivity> controller = org.robolectric.Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		idle();
		tapRow(controller.get(), 2);
		tapRow(controller.get(), 0);
		tapRow(controller.get(), 1);
		tapRow(controller.get(), 0);
		waitFor(() -> pageText(controller.get()).contains("Close Friend"));

		// The turn happens while the visibility selection page is open.
		controller.recreate();
		SettingsActivity settings = controller.get();
		waitFor(() -> page(settings) instanceof PrivacyPostVisibilitySelectedFragment && pageText(settings).contains("Close Friend"));
		// A restart after the turn too; the page and its data must survive both.
		controller.pause().stop().start().resume();
		((EditText) page(settings).getView().findViewById(R.id.search_field)).setText("close");
		// The lowercase "close" must still match Close Friend, so the search ignores case.
		assertFalse(pageText(settings).contains("Other Person"));
		RecyclerView list = page(settings).getView().findViewById(R.id.selections_list);
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		back(settings);
		waitFor(() -> me.settings.get(0) != null);
		assertEquals(friend.id, me.settings.get(0).getJSONArray("values").getString(0));
		// Only the one person chosen is stored.
		assertEquals(1, me.settings.get(0).getJSONArray("values").length());
	}
}
