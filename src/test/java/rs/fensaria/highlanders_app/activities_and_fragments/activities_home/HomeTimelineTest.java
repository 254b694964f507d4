/*
 * Exercises Home's timeline end to end under Robolectric against a server whose store each test
 * fills before Home starts. Most tests sign in `me`, a friend of `friend`, start Home and wait for
 * the feed's adapter to reach an expected count. They then bind rows with holderAt and act on
 * their views. An activity that a tap starts is taken from the shadow's started-intent queue and
 * started by hand, and its result is fed back with receiveResult. The store's objects are read
 * afterwards to check what reached the server, and the media tests register ShadowMediaPlayer data
 * or write a cached file first.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.exoplayer2.ui.PlayerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.adapters.AudioPlayerHolder;
import app.adapters.PostHolder;
import app.adapters.VideoPostViewHolder;
import rs.fensaria.highlanders_app.ServerTestBase;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_login.LoginActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ProfileActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.SinglePostActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.InteractionsViewerActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.PostOverlayActionActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineFragment;
import server.Store;
import us.highlanders.app.R;

/**
 * Home and the timeline: the feed of each kind of post, hearts, comments, the interactions viewer,
 * the post options sheet (delete, share link), the notifications page (a post's opens the post,
 * a request is answered), the guest feed, the bottom
 * bar, the full-screen photo and video, and the lists of the pin.
 */
public class HomeTimelineTest extends ServerTestBase {

	/**
	 * Set by signInWithFriend; the guest test never calls it, so both stay null there.
	 */
	private Store.Account me, friend;

	private void signInWithFriend() throws Exception {
		me = store.addUser("me@example.com", "secret1", "Me Myself");
		friend = store.addUser("friend@example.com", "secret2", "Friend Person");
		// The friendship decides what the feed holds: a stranger's post is left out, as the first
		// test checks.
		store.addFriends(me.id, friend.id);
		signIn(me);
	}

	private HomeActivity startHome() {
		return start(HomeActivity.class, new Intent(context, HomeActivity.class));
	}

	private RecyclerView feed(HomeActivity home) {
		return shownPage(home, TimelineFragment.class).getView().findViewById(R.id.generic_rv);
	}

	private RecyclerView waitForFeed(HomeActivity home, int count) throws Exception {
		// The adapter fills asynchronously, so the count is polled and the list is fetched again
		// once it matches.
		waitFor(() -> feed(home).getAdapter().getItemCount() == count);
		return feed(home);
	}

	private PostHolder holderAt(RecyclerView list, int position) {
		// Scrolls, then drains the main looper so the row is laid out and bound before its holder
		// is looked up and cast to PostHolder.
		list.scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idle();
		return (PostHolder) list.findViewHolderForAdapterPosition(position);
	}

	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void signedInUserSeesEachKindOfPost() throws Exception {
		signInWithFriend();
		// Four posts by friend and one audio post by me give five rows of five types; the
		// stranger's post below must not appear, so the feed count is 5.
		store.addPost(friend.id, "text", "Hello", "Hello");
		store.addPost(friend.id, "photo", "http://127.0.0.1:1/a.jpg", "A photo");
		store.addPost(friend.id, "video", "http://127.0.0.1:1/a.mp4", "A video");
		store.addPost(me.id, "audio", "http://127.0.0.1:1/a.mp3", "A song");
		// The weblink post has null content and gets its link data set on the returned post
		// object.
		store.addPost(friend.id, "weblink", null, "A link").webLink = new JSONObject()
				.put("link", "http://example.com/").put("title", "Example");
		store.addPost(store.addUser("x@example.com", "pw", "Stranger").id, "text", "Not shown", "Not shown");

		RecyclerView list = waitForFeed(startHome(), 5);
		Set<String> kinds = new HashSet<>();
		// Collects each row's holder class name; a set equal to the five names means each type got
		// its own holder.
		for (int i = 0; i < 5; i++)
			kinds.add(holderAt(list, i).getClass().getSimpleName());
		assertEquals(new HashSet<>(Arrays.asList("SimplePostViewHolder", "PhotoViewHolder", "VideoPostViewHolder",
				"AudioPlayerHolder", "WebLinkPostHolder")), kinds);
	}

	@Test
	public void textPostsAreReadableAndTheFeedLoadsItsNextPageAtItsEnd() throws Exception {
		signInWithFriend();
		// 27 posts exceed the first page of 20 the feed loads, so the remaining 7 must come from
		// the next page.
		for (int i = 1; i <= 27; i++)
			store.addPost(friend.id, "text", "Post " + i, "Post " + i);
		HomeActivity home = startHome();
		RecyclerView list = waitForFeed(home, 20);
		// a text post naming no colours is readable: its text and card differ
		TextView text = holderAt(list, 0).itemView.findViewById(R.id.main_view);
		// The cast expects the card background to be a plain ColorDrawable; the check fails if
		// text and card share one colour.
		assertTrue(text.getCurrentTextColor() != ((ColorDrawable) text.getBackground()).getColor());
		// Scrolls 100000 px, far past any layout height, to reach the list's end and trigger the
		// next page load.
		list.scrollBy(0, 100000);
		waitForFeed(home, 27);
	}

	@Test
	public void heartAndCommentChangeServerAndScreen() throws Exception {
		signInWithFriend();
		Store.Post post = store.addPost(friend.id, "text", "Hello", "Hello");
		HomeActivity home = startHome();
		View row = holderAt(waitForFeed(home, 1), 0).itemView;

		row.findViewById(R.id.heart_icon).performClick();
		// Each poll binds a fresh holder at position 0, since the row can be rebound when the
		// adapter updates.
		waitFor(() -> text(holderAt(feed(home), 0).itemView, R.id.count_hearts_post).equals("1"));
		// The post carries one heart entry of count 1, and the friend's heart total in the store
		// becomes 1.
		assertEquals(1, post.hearts.get(0).count);
		assertEquals(1, store.getHearts(friend.id));

		holderAt(feed(home), 0).itemView.findViewById(R.id.comment_btn).performClick();
		Intent overlayIntent = shadowOf(home).getNextStartedActivity();
		// The comment button opens the overlay for this post, its id in extra_param_1.
		assertEquals(post.id, overlayIntent.getStringExtra("extra_param_1"));
		PostOverlayActionActivity overlay = start(PostOverlayActionActivity.class, overlayIntent);
		((EditText) overlay.findViewById(R.id.comment_et)).setText("Nice one");
		overlay.findViewById(R.id.btn_send).performClick();
		waitFor(overlay::isFinishing);
		assertEquals("Nice one", post.comments.get(0).message);

		// The overlay's result is handed back to Home, which then shows the new comment count.
		shadowOf(home).receiveResult(overlayIntent, shadowOf(overlay).getResultCode(), shadowOf(overlay).getResultIntent());
		waitFor(() -> text(holderAt(feed(home), 0).itemView, R.id.count_comments).equals("1"));
	}

	@Test
	public void interactionsViewerListsHeartsCommentsAndShares() throws Exception {
		signInWithFriend();
		Store.Post post = store.addPost(me.id, "text", "Hello", "Hello");
		// One heart entry worth 3, one comment and one share, all by friend, so each tab of the
		// viewer lists exactly one user.
		Store.Interaction heart = new Store.Interaction(friend.id), comment = new Store.Interaction(friend.id);
		heart.count = 3;
		comment.message = "Great";
		post.hearts.add(heart);
		post.comments.add(comment);
		post.shares.add(new Store.Interaction(friend.id));
		HomeActivity home = startHome();

		holderAt(waitForFeed(home, 1), 0).itemView.findViewById(R.id.count_hearts_post).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(InteractionsViewerActivity.class.getName(), intent.getComponent().getClassName());
		InteractionsViewerActivity viewer = start(InteractionsViewerActivity.class, intent);
		RecyclerView list = viewer.findViewById(R.id.interactions_rec_view);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(text(list.getChildAt(0), R.id.user_name).contains("Friend Person"));

		for (int button : new int[] {R.id.button_comments, R.id.button_shares}) {
			// Each tab installs a new adapter; comparing with the previous instance tells the
			// switch apart from the heart tab's adapter, which also holds one item.
			RecyclerView.Adapter<?> before = list.getAdapter();
			viewer.findViewById(button).performClick();
			waitFor(() -> list.getAdapter() != before && list.getAdapter().getItemCount() == 1);
		}
	}

	@Test
	public void deletingAPostRemovesItFromTheFeed() throws Exception {
		signInWithFriend();
		Store.Post own = store.addPost(me.id, "text", "Mine", "Mine");
		store.addPost(friend.id, "text", "Theirs", "Theirs");
		HomeActivity home = startHome();
		RecyclerView list = waitForFeed(home, 2);
		// The test does not rely on feed order, so it finds which of the two rows holds its own
		// post.
		int index = text(holderAt(list, 0).itemView, R.id.main_view).equals("Mine") ? 0 : 1;

		holderAt(list, index).itemView.findViewById(R.id.more_options).performClick();
		// The options sheet is found from Home's view tree.
		View delete = home.findViewById(R.id.item_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		waitFor(() -> feed(home).getAdapter().getItemCount() == 1);
		// The server removed the post, and only the friend's post is left in the feed.
		assertEquals(null, store.getPost(own.id));
		assertEquals("Theirs", text(holderAt(feed(home), 0).itemView, R.id.main_view));
	}

	@Test
	public void shareButtonOpensTheLinkOfThePost() throws Exception {
		signInWithFriend();
		Store.Post post = store.addPost(friend.id, "photo", "http://127.0.0.1:1/a.jpg", "A photo");
		HomeActivity home = startHome();

		holderAt(waitForFeed(home, 1), 0).itemView.findViewById(R.id.more_options).performClick();
		home.findViewById(R.id.item_share).performClick();
		waitFor(() -> post.shares.size() == 1);
		// The view intent is waited for on its own, as it may be started after the share is
		// recorded.
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		// The opened link is the server's base URL followed by share/ and the post id.
		assertEquals(server.getHttpUrl() + "share/" + post.id, opened.getDataString());
	}

	/**
	 * Starts ProfileActivity with fragment_code 26 and waits until the notifications list has
	 * count rows; the one-slot array gives the caller the started activity too.
	 */
	private RecyclerView openNotifications(ProfileActivity[] profile, int count) throws Exception {
		profile[0] = start(ProfileActivity.class, new Intent(context, ProfileActivity.class).putExtra("fragment_code", 26));
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = profile[0].findViewById(R.id.rv_notifications);
		waitFor(() -> list.getAdapter().getItemCount() == count);
		// A second idle lays out the rows so getChildAt returns them.
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	@Test
	public void notificationsPageListsTheUsersNotificationsAndOpensTheirPost() throws Exception {
		signInWithFriend();
		Store.Post post = store.addPost(me.id, "text", "Mine", "Mine");
		// A COMMENT notification from friend to me pointing at the post, which the tap below must
		// open in SinglePostActivity.
		store.notify(me.id, friend.id, "COMMENT", "commented on your post: Nice", post.id);
		ProfileActivity[] profile = new ProfileActivity[1];
		RecyclerView list = openNotifications(profile, 1);
		assertEquals("Friend Person", text(list.getChildAt(0), R.id.notification_name));
		assertEquals("commented on your post: Nice", text(list.getChildAt(0), R.id.notification_text));
		assertEquals(View.GONE, profile[0].findViewById(R.id.no_notifications).getVisibility());

		list.getChildAt(0).performClick();
		Intent intent = shadowOf(profile[0]).getNextStartedActivity();
		SinglePostActivity single = start(SinglePostActivity.class, intent);
		RecyclerView postList = single.findViewById(R.id.generic_rv);
		waitFor(() -> postList.getAdapter() != null && postList.getAdapter().getItemCount() == 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Mine", text(postList.getChildAt(0), R.id.main_view));
	}

	@Test
	public void allowingARequestAnswersTheServer() throws Exception {
		signInWithFriend();
		Store.Notification request = store.notify(me.id, friend.id, "REQUEST", "named you as Brother", null);
		// Set to PENDING so the request is unanswered; allowing it must turn the stored status
		// into AUTHORIZED.
		request.status = "PENDING";
		RecyclerView list = openNotifications(new ProfileActivity[1], 1);

		list.getChildAt(0).findViewById(R.id.btn_allow).performClick();
		// The result view shows only after the server has answered the allow request.
		waitFor(() -> list.getChildAt(0).findViewById(R.id.notification_action_result).getVisibility() == View.VISIBLE);
		assertEquals("AUTHORIZED", request.status);
	}

	@Test
	public void guestSeesThePublicPostsButMustLogInToHeart() throws Exception {
		// No signIn here, so Home opens as a guest.
		Store.Account author = store.addUser("a@example.com", "pw", "Author");
		Store.Post post = store.addPost(author.id, "text", "Public one", "Public one");
		store.addPost(author.id, "text", "Public two", "Public two");
		HomeActivity home = startHome();

		// A guest starts on tab 0, read from HomeActivity's static current tab.
		assertEquals(0, HomeActivity.getCurrentTab());
		RecyclerView list = waitForFeed(home, 2);
		assertTrue(text(holderAt(list, 0).itemView, R.id.main_view).startsWith("Public"));

		// A guest's heart tap starts LoginActivity; after half a second the post still has no
		// hearts, so nothing reached the server.
		holderAt(list, 1).itemView.findViewById(R.id.heart_icon).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(post.hearts.isEmpty());
	}

	@Test
	public void bottomBarSwitchesThePages() throws Exception {
		signInWithFriend();
		HomeActivity home = startHome();
		androidx.viewpager.widget.ViewPager pager = home.findViewById(R.id.pager);
		// A signed-in user starts on page 1, the timeline.
		assertEquals(1, pager.getCurrentItem());

		// Each pair is a bottom-bar button and the pager page it must select, e.g. profile gives
		// page 2; the order ends back on the timeline.
		int[][] buttons = {{R.id.bottom_profile, 2}, {R.id.bottom_chats, 3}, {R.id.bottom_global_search, 0},
				{R.id.bottom_timeline, 1}};
		for (int[] button : buttons) {
			home.findViewById(button[0]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(button[1], pager.getCurrentItem());
			assertEquals(button[1], HomeActivity.getCurrentTab());
			assertTrue(home.findViewById(button[0]).isSelected());
		}
	}

	/** Taps the media of the only post in the feed (a single tap) and returns what that starts. */
	private Intent tapTheOnlyPost(HomeActivity home) throws Exception {
		View media = holderAt(waitForFeed(home, 1), 0).itemView.findViewById(R.id.main_view);
		// A down and an up 50 ms apart at the same point make one tap; idling 500 ms lets delayed
		// handlers run before the started intent is read.
		long now = SystemClock.uptimeMillis();
		media.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		media.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void tappingAPhotoShowsItFullScreen() throws Exception {
		signInWithFriend();
		Store.Post post = store.addPost(friend.id, "photo", "http://127.0.0.1:1/a.jpg", "A photo");
		HomeActivity home = startHome();
		Intent intent = tapTheOnlyPost(home);
		assertEquals(PhotoViewActivity.class.getName(), intent.getComponent().getClassName());
		// The full-screen viewer gets the photo's URL, the post content, in extra_param_1.
		assertEquals(post.content, intent.getStringExtra("extra_param_1"));

		PhotoViewActivity viewer = start(PhotoViewActivity.class, intent);
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.photo_view).getVisibility());
		viewer.findViewById(R.id.close_btn).performClick();
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void tappingAVideoPlaysItFullScreen() throws Exception {
		signInWithFriend();
		Store.Post post = store.addPost(friend.id, "video", "http://127.0.0.1:1/a.mp4", "A video");
		HomeActivity home = startHome();
		Intent intent = tapTheOnlyPost(home);
		assertEquals(VideoViewActivityExoAuto.class.getName(), intent.getComponent().getClassName());
		assertEquals(post.content, intent.getStringExtra("extra_param_1"));
		// Besides the URL, the video player gets the post id in extra_param_6.
		assertEquals(post.id, intent.getStringExtra("extra_param_6"));

		VideoViewActivityExoAuto player = start(VideoViewActivityExoAuto.class, intent);
		PlayerView playerView = player.findViewById(R.id.video_view);
		assertEquals(View.VISIBLE, playerView.getVisibility());
		// The full-screen player is set to play as soon as it is ready.
		assertTrue(playerView.getPlayer().getPlayWhenReady());
		player.findViewById(R.id.close_btn).performClick();
		assertTrue(player.isFinishing());
	}

	@Test
	public void aNewListIsCreatedAndThePostAddedToItFromThePin() throws Exception {
		signInWithFriend();
		Store.Post post = store.addPost(friend.id, "text", "Hello", "Hello");
		HomeActivity home = startHome();
		holderAt(waitForFeed(home, 1), 0).itemView.findViewById(R.id.pin_icon).performClick();
		// The pin opens InteractionsViewerActivity showing the lists view.
		InteractionsViewerActivity viewer = start(InteractionsViewerActivity.class, shadowOf(home).getNextStartedActivity());
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.lists_rv).getVisibility());

		viewer.findViewById(R.id.create_new_btn).performClick();
		// The create button opens a MaterialDialog whose custom view holds the name field and
		// confirm button.
		View dialog = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
		((EditText) dialog.findViewById(R.id.create_list_edittext)).setText("Trips");
		dialog.findViewById(R.id.button_positive).performClick();
		ViewGroup lists = viewer.findViewById(R.id.lists_item_container);
		waitFor(() -> lists.getChildCount() == 1);
		assertEquals("Trips", text(lists.getChildAt(0), R.id.list_name));
		// The new list is stored by name in the user's lists map.
		assertTrue(me.lists.containsKey("Trips"));

		lists.getChildAt(0).performClick();
		// Tapping the list row marks it selected once the server has added the post, whose id is
		// then the list's only entry.
		waitFor(() -> lists.getChildAt(0).isSelected());
		assertEquals(Arrays.asList(post.id), me.lists.get("Trips"));
	}

	@Test
	public void thePhotoViewersShareSharesThePostAsTheUser() throws Exception {
		signInWithFriend();
		Store.Post post = store.addPost(friend.id, "photo", "http://127.0.0.1:1/a.jpg", "A photo");
		PhotoViewActivity viewer = start(PhotoViewActivity.class, tapTheOnlyPost(startHome()));
		viewer.findViewById(R.id.share_btn).performClick();
		waitFor(() -> post.shares.size() == 1);
		// The share is recorded under the signed-in user, not the post's author.
		assertEquals(me.id, post.shares.get(0).userId);
	}

	@Test
	public void unpluggingTheHeadphonesPausesTheVideo() throws Exception {
		signInWithFriend();
		store.addPost(friend.id, "video", "http://127.0.0.1:1/a.mp4", "A video");
		VideoViewActivityExoAuto player = start(VideoViewActivityExoAuto.class, tapTheOnlyPost(startHome()));
		com.google.android.exoplayer2.Player playing = ((PlayerView) player.findViewById(R.id.video_view)).getPlayer();
		assertTrue(playing.getPlayWhenReady());
		// Sends ACTION_AUDIO_BECOMING_NOISY, the broadcast Android sends when audio output leaves
		// the headphones.
		context.sendBroadcast(new Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		shadowOf(Looper.getMainLooper()).idle();
		org.junit.Assert.assertFalse(playing.getPlayWhenReady());
	}

	/** Taps the audio row's play button; returns the position its player starts at. */
	private int play(PostHolder row, List<MediaPlayer> players) throws Exception {
		row.itemView.findViewById(R.id.play_btn).performClick();
		// Waits for the holder to report playing, then returns the position of the first created
		// player in STARTED state; throws if none is.
		waitFor(((AudioPlayerHolder) row)::isPlaying);
		for (MediaPlayer player : players)
			if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) return player.getCurrentPosition();
		throw new AssertionError("no player started");
	}

	@Test
	public void pausedAudioPlaysOnWhereItStoppedAndARecycledRowPlaysItsNewPostFromTheStart() throws Exception {
		signInWithFriend();
		List<MediaPlayer> players = new ArrayList<>();
		// Records every MediaPlayer the app creates so play can find the running one.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		for (int i = 1; i <= 12; i++) {
			String url = "http://127.0.0.1:1/song" + i + ".mp3";
			// Each URL is given 60 s of media info so the shadow player can prepare and play it.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
			store.addPost(friend.id, "audio", url, "Song " + i);
		}
		RecyclerView list = waitForFeed(startHome(), 12);
		PostHolder row = holderAt(list, 0);
		// A first play starts near the beginning, under one second.
		assertTrue(play(row, players) < 1000);
		// Three seconds of playing pass before pausing, so resuming must start at 3000 ms or
		// later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		row.itemView.findViewById(R.id.pause_layout).performClick();
		assertTrue(play(row, players) >= 3000);
		row.itemView.findViewById(R.id.pause_layout).performClick();

		// scrolled away, the row comes back for another post
		for (int position = 1; position < 12 && row.getAdapterPosition() < 1; position++)
			holderAt(list, position);
		assertTrue(row.getAdapterPosition() > 0);
		// The reused holder plays its new post from the start, not from the 3 s reached before.
		assertTrue(play(row, players) < 1000);
	}

	@Test
	public void aVideoPlayingInTheFeedGoesOnFullScreenWhereItIs() throws Exception {
		signInWithFriend();
		// a cached video: ten seconds of A-law sound, which the player plays by its clock alone
		ByteBuffer wave = ByteBuffer.allocate(44 + 80000).order(ByteOrder.LITTLE_ENDIAN);
		wave.put("RIFF".getBytes()).putInt(36 + 80000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 6)
				.putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes()).putInt(80000);
		// Written into hl-cache/hl-videos under the file name the post's URL ends in.
		Files.write(new File(context.getExternalFilesDir("hl-cache/hl-videos"), "clip.wav").toPath(), wave.array());
		store.addPost(friend.id, "video", "http://127.0.0.1:1/clip.wav", "A video");
		HomeActivity home = startHome();
		VideoPostViewHolder row = (VideoPostViewHolder) holderAt(waitForFeed(home, 1), 0);
		row.itemView.findViewById(R.id.play_btn).performClick();
		waitFor(row::isPlaying);
		// Advances the main looper by 2 s, then polls the position reported from the player's own
		// thread.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// the player's own thread reports the position it reached
		waitFor(() -> row.getPlayerView().getCurrentPosition() >= 2000);

		Intent intent = tapTheOnlyPost(home);
		// extra_param_5 must be true and extra_param_4 must carry at least 2000 ms, the point the
		// feed's player had reached.
		assertTrue(intent.getBooleanExtra("extra_param_5", false));
		assertTrue(intent.getLongExtra("extra_param_4", 0) >= 2000);
	}
}
