/*
 * Drives the post options sheet end to end against the test server's store: each test seeds
 * accounts and posts in `store`, starts an activity, and waits until its feed adapter holds the
 * expected count. It then taps a row's options button and checks both the screen and the store's
 * state. The shared helpers keep `me`, `friend` and `home` in fields, so `signInWithFriend` must
 * run before anything that reads the accounts, and `startHome` before `feed`, `openOption` or
 * `profileFollowers`. Idling the main looper lets pending layout and binding run before view
 * holders are looked up, since unbound rows have none.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import rs.fensaria.highlanders_app.ServerTestBase;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_create_post.CreatePostActivityMod;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.HomeActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.global_search.GlobalSearchActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ProfileFragment;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.SinglePostActivity;
import server.Store;
import us.highlanders.app.R;

/**
 * The post options sheet of the Home feed: edit, hide, report, block, follow and unfollow an
 * interest (delete and share link are in HomeTimelineTest); the sheet of a single post.
 */
public class PostOptionsTest extends ServerTestBase {

	/**
	 * Set by signInWithFriend, which every test calls first; null until then.
	 */
	private Store.Account me, friend;
	private HomeActivity home;

	/**
	 * Makes me and friend friends before signing in; the hide, report and block tests rely on this
	 * to see friend's posts in Home.
	 */
	private void signInWithFriend() throws Exception {
		me = store.addUser("me@example.com", "secret1", "Me Myself");
		friend = store.addUser("friend@example.com", "secret2", "Friend Person");
		store.addFriends(me.id, friend.id);
		signIn(me);
	}

	private void startHome(int count) throws Exception {
		home = start(HomeActivity.class, new Intent(context, HomeActivity.class));
		// feed() is null until the timeline page has a view, so the null check must come before
		// reading its adapter.
		waitFor(() -> feed() != null && feed().getAdapter().getItemCount() == count);
	}

	private RecyclerView feed() {
		return feedOf(home);
	}

	/**
	 * Returns null while TimelineFragment is not the page shown in host, which lets waitFor poll
	 * until it is.
	 */
	private static RecyclerView feedOf(FragmentActivity host) {
		TimelineFragment page = shownPage(host, TimelineFragment.class);
		return page != null ? page.getView().findViewById(R.id.generic_rv) : null;
	}

	/** Taps the options button of the first post and then the option. */
	private void openOption(int option) {
		// Scrolling and idling make row 0 laid out and bound; otherwise
		// findViewHolderForAdapterPosition returns null.
		feed().scrollToPosition(0);
		shadowOf(Looper.getMainLooper()).idle();
		feed().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.more_options).performClick();
		// The option is looked up in the activity, not in the row, because the sheet is shown by
		// the host; a hidden option fails the test here instead of the click doing nothing.
		View button = home.findViewById(option);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
	}

	/** The followers count of Home's profile page, which the profile's reply fills. */
	private TextView profileFollowers() {
		ProfileFragment page = shownPage(home, ProfileFragment.class);
		return page != null ? page.getView().findViewById(R.id.followers_count) : null;
	}

	private View dialogView(int id) {
		// Uses the most recently created dialog and fails if it has already closed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog.findViewById(id);
	}

	@Test
	public void editOpensTheEditorWithThePost() throws Exception {
		signInWithFriend();
		Store.Post own = store.addPost(me.id, "text", "Mine", "Mine");
		startHome(1);

		openOption(R.id.item_edit);
		// Edit must start CreatePostActivityMod for a result, with the post id under extra_param_1
		// and request code 7.
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(CreatePostActivityMod.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(own.id, started.intent.getStringExtra("extra_param_1"));
		assertEquals(7, started.requestCode);
	}

	@Test
	public void hidingAPostRemovesItFromTheUsersFeed() throws Exception {
		signInWithFriend();
		Store.Post post = store.addPost(friend.id, "text", "Theirs", "Theirs");
		startHome(1);

		openOption(R.id.item_hide);
		dialogView(R.id.button_positive).performClick();
		waitFor(() -> feed().getAdapter().getItemCount() == 0);
		// The post is still stored unchanged; hiding only adds its id to me's hidden posts.
		assertEquals(post, store.getPost(post.id));
		assertTrue(me.hiddenPosts.contains(post.id));
	}

	@Test
	public void reportNeedsAReasonAndSendsIt() throws Exception {
		signInWithFriend();
		Store.Post post = store.addPost(friend.id, "text", "Theirs", "Theirs");
		startHome(1);
		// Home's profile page asks for its profile after the feed: the reply, as any, would close the dialog
		waitFor(() -> profileFollowers() != null && profileFollowers().getText().length() > 0);

		openOption(R.id.item_report);
		dialogView(R.id.button_positive).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(1f, dialogView(R.id.error_empty_message).getAlpha(), 0f);
		assertTrue(store.getRecords(1112).isEmpty());

		((EditText) dialogView(R.id.report_post_edittext)).setText("Spam");
		dialogView(R.id.button_positive).performClick();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, store.getRecords(1112).size());
		assertEquals(post.id, store.getRecords(1112).get(0).getString("postID"));
		assertEquals("Spam", store.getRecords(1112).get(0).getString("reason"));
	}

	@Test
	public void blockingTheAuthorRemovesTheirPostsFromTheFeed() throws Exception {
		signInWithFriend();
		Store.Account other = store.addUser("other@example.com", "pw", "Other Friend");
		store.addFriends(me.id, other.id);
		store.addPost(other.id, "text", "Kept", "Kept");
		// The date shifts make a post of friend's the newest, so it is the first row openOption
		// acts on, and blocking removes both of friend's posts but keeps Kept.
		store.addPost(friend.id, "text", "Older", "Older").creationDate -= 1000;
		store.addPost(friend.id, "text", "Newest", "Newest").creationDate += 1000;
		startHome(3);

		openOption(R.id.item_block);
		dialogView(R.id.button_positive).performClick();
		waitFor(() -> feed().getAdapter().getItemCount() == 1);
		assertTrue(me.blocked.contains(friend.id));
		// Idle so the one remaining row is rebound before its text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Kept", ((TextView) feed().findViewHolderForAdapterPosition(0).itemView
				.findViewById(R.id.main_view)).getText().toString());
	}

	@Test
	public void followAndUnfollowOfAnInterestsPostChangeTheFollowOnTheServer() throws Exception {
		signInWithFriend();
		Store.Interest club = store.addInterest("Mountain Club", null, "MTN1");
		store.addPost(club.id, "text", "Club news", "Club news");

		// not followed: the post is found through the search, whose feed opens it with Follow
		GlobalSearchActivity.startWithParams(context, "club", null, null, null, null, null);
		GlobalSearchActivity results = start(GlobalSearchActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		waitFor(() -> feedOf(results) != null && feedOf(results).getAdapter().getItemCount() == 1);
		feedOf(results).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.more_options).performClick();
		// The label reads Follow because me does not follow club yet; the tap must record the
		// follow in the store.
		assertEquals("Follow", ((TextView) results.findViewById(R.id.text_un_follow)).getText().toString());
		results.findViewById(R.id.item_un_follow).performClick();
		waitFor(() -> store.follows(me.id, club.id));

		// followed: the post is in the timeline, with Unfollow
		startHome(1);
		feed().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.more_options).performClick();
		assertEquals("Unfollow", ((TextView) home.findViewById(R.id.text_un_follow)).getText().toString());
		home.findViewById(R.id.item_un_follow).performClick();
		waitFor(() -> !store.follows(me.id, club.id));
		waitFor(() -> feed().getAdapter().getItemCount() == 0);
	}

	@Test
	public void theSheetOfASinglePostDeletesIt() throws Exception {
		signInWithFriend();
		Store.Post own = store.addPost(me.id, "text", "Mine", "Mine");
		// The single post screen takes the post id under the same extra_param_1 key the editor
		// receives.
		SinglePostActivity single = start(SinglePostActivity.class,
				new Intent(context, SinglePostActivity.class).putExtra("extra_param_1", own.id));
		waitFor(() -> feedOf(single).getAdapter().getItemCount() == 1);
		shadowOf(Looper.getMainLooper()).idle();

		feedOf(single).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.more_options).performClick();
		// Delete here runs with no confirm dialog: the row goes and the store no longer has the
		// post.
		single.findViewById(R.id.item_delete).performClick();
		waitFor(() -> feedOf(single).getAdapter().getItemCount() == 0);
		assertEquals(null, store.getPost(own.id));
	}
}
