/*
 * Each test signs in Ann or Ben, who are made friends in the store before every test. It opens
 * ChatActivity through its static starters and follows the next started activity. It then waits on
 * views, Realm rows or the store's room state. A second OkHttp socket can act as Ben's device.
 * That socket identifies Ben with action 1902 and collects what is pushed to him in a queue. It
 * can also send Ben's typing notices and messages to the server. The texts helper flattens every
 * visible TextView under a view into one pipe-separated string, for contains checks.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import app.adapters.ChatMessageVH;
import app.adapters.ChatMessageVHMediaAudio;
import app.adapters.ChatMessageVHMediaImage;
import app.adapters.ChatMessageVHMediaLocation;
import app.adapters.ChatMessageVHMediaWebLink;
import rs.fensaria.highlanders_app.ServerTestBase;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.VideoViewActivityExo;
import rs.fensaria.highlanders_app.activities_and_fragments.WebViewActivityDocuments;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.HomeActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.PhotoViewActivity;
import rs.fensaria.highlanders_app.models.chat.ChatMessage;
import rs.fensaria.highlanders_app.services.HandleChatCreationService;
import rs.fensaria.highlanders_app.services.HandleUnsentMessagesService;
import rs.fensaria.highlanders_app.utility.AppPreferences;
import rs.fensaria.highlanders_app.voiceVideoCalls.TokenFetcher;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;
import server.Store;
import us.highlanders.app.R;

/**
 * Chat, tried as two users: Ann starts a chat with Ben and writes; Ben's rooms list shows it unread
 * and its messages the text. Typing reaches the other side, a message sent while the server is down
 * stays unsent with its notification, a shared document opens in the viewer, and the call token is
 * fetched when the chat opens. Photo, audio, location and web-link messages from Ben show in their
 * rows and open on a tap.
 */
public class ChatTest extends ServerTestBase {

	/**
	 * Set in addUsers, which JUnit runs after the base class's startServer, so the accounts live
	 * in that test's fresh store.
	 */
	private Store.Account ann, ben;

	@Before
	public void addUsers() {
		ann = store.addUser("ann@example.rs", "secret1", "Ann Lee");
		ben = store.addUser("ben@example.rs", "secret2", "Ben Fox");
		store.addFriends(ann.id, ben.id);
	}

	/** The chat host the last starter call opened. */
	private ActivityController<ChatActivity> openStarted() {
		// Starter calls only record an intent on the application. This takes the next recorded
		// intent, checks that it targets ChatActivity and runs it through setup.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(ChatActivity.class, next).setup();
	}

	private ActivityController<ChatActivity> openRoom(Store.ChatRoom room, String name) {
		ChatActivity.startChatMessages(context, room.id, name, null, true);
		return openStarted();
	}

	private static String texts(View view) {
		StringBuilder all = new StringBuilder();
		// Visibility is checked only on the TextView itself, so text inside a hidden parent still
		// counts. Each text ends with a pipe, so a check such as "Look|" matches a whole text.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
			all.append(((TextView) view).getText()).append('|');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				all.append(texts(((ViewGroup) view).getChildAt(i)));
		return all.toString();
	}

	private static View root(Activity activity) {
		return activity.findViewById(android.R.id.content);
	}

	private void send(Activity activity, String text) {
		((EditText) activity.findViewById(R.id.message_input)).setText(text);
		activity.findViewById(R.id.btnSend).performClick();
	}

	/** Ben's device: a socket of its own, getting what the server pushes to him. */
	private WebSocket connectBen(LinkedBlockingQueue<JSONObject> toBen) throws Exception {
		// Uses the address in preferences, which startServer points at the server, so both devices
		// talk to one server.
		WebSocket benSocket = new OkHttpClient().newWebSocket(new Request.Builder()
				.url(AppPreferences.getServerAddress(context)).build(), new WebSocketListener() {
			@Override
			public void onMessage(WebSocket webSocket, String text) {
				try {
					toBen.add(new JSONObject(text));
				} catch (Exception e) {
					// Rethrown unchecked because the listener method cannot throw checked
					// exceptions.
					throw new IllegalStateException(e);
				}
			}
		});
		// Sends action 1902 with Ben's user id. The next queued message must be a 1902 reply
		// within five seconds; otherwise poll returns null and getInt throws.
		benSocket.send("{\"action\":1902,\"id\":\"b1\",\"params\":{\"userID\":\"" + ben.id + "\"}}");
		assertEquals(1902, toBen.poll(5, TimeUnit.SECONDS).getInt("action"));
		return benSocket;
	}

	@Test
	public void annStartsAChatAndBenSeesItUnreadWithTheText() throws Exception {
		signIn(ann);
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
				new Intent(context, HomeActivity.class).putExtra("extra_param_1", 3)).setup();
		EditText search = home.get().findViewById(R.id.search_field);
		search.setText("Ben");
		RecyclerView list = home.get().findViewById(R.id.generic_rv);
		// The list may first show other rows, so the test waits until exactly one row remains and
		// it mentions Ben Fox.
		waitFor(() -> list.getChildCount() == 1 && texts(list).contains("Ben Fox"));
		list.getChildAt(0).performClick();

		// the room is made by the service (1900), then the page opens it
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Robolectric does not run started services, so the queued intent is handed to a service
		// built here.
		Robolectric.buildService(HandleChatCreationService.class, service).create().startCommand(0, 1);
		waitFor(() -> store.getChatRooms(ann.id).size() == 1
				&& shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		ActivityController<ChatActivity> chat = openStarted();
		send(chat.get(), "Hello Ben");
		waitFor(() -> texts(root(chat.get())).contains("Hello Ben")
				&& store.getChatRooms(ann.id).get(0).messages.size() == 1);
		// Both screens are torn down before the app's data is switched over to Ben.
		chat.pause().stop().destroy();
		home.pause().stop().destroy();

		// Ben, on his own device
		Realm.getDefaultInstance().executeTransaction(realm -> realm.deleteAll());
		java.lang.reflect.Field socket = SocketManager.class.getDeclaredField("instance");
		socket.setAccessible(true);
		socket.set(null, null);
		signIn(ben);
		ChatActivity.Companion.startChatRooms(context);
		ActivityController<ChatActivity> rooms = openStarted();
		RecyclerView roomList = rooms.get().findViewById(R.id.generic_rv);
		// There is one room, since only Ann's chat exists.
		waitFor(() -> roomList.getChildCount() == 1);
		TextView unread = roomList.getChildAt(0).findViewById(R.id.unread_count);
		assertEquals(View.VISIBLE, unread.getVisibility());
		// Ann's single message is unread for Ben, so the badge shows 1.
		assertEquals("1", unread.getText().toString());
		assertTrue(texts(roomList).contains("Ann Lee"));

		roomList.getChildAt(0).performClick();
		waitFor(() -> rooms.get().findViewById(R.id.messages_rv) != null
				&& texts(rooms.get().findViewById(R.id.messages_rv)).contains("Hello Ben"));
		// Opening the messages leaves Ben's unread count in the store's room at zero.
		assertEquals(0, (int) store.getChatRooms(ben.id).get(0).toRead.get(ben.id));
	}

	@Test
	public void typingReachesTheOtherSide() throws Exception {
		// The room is made in the store directly, so this test skips the creation service.
		Store.ChatRoom room = store.findOrAddChatRoom(null, List.of(ann.id, ben.id));
		signIn(ann);
		ActivityController<ChatActivity> chat = openRoom(room, "Ben Fox");

		LinkedBlockingQueue<JSONObject> toBen = new LinkedBlockingQueue<>();
		WebSocket benSocket = connectBen(toBen);

		((EditText) chat.get().findViewById(R.id.message_input)).setText("H");
		JSONObject push = toBen.poll(5, TimeUnit.SECONDS);
		assertEquals(1905, push.getInt("action"));
		assertEquals("typing…", push.getJSONArray("data").getJSONObject(0).getString("text"));

		// Ben's own typing notice, sent with the room id, is what makes Ann's activity line
		// appear.
		benSocket.send("{\"action\":1905,\"id\":\"b2\",\"params\":{\"userID\":\"" + ben.id
				+ "\",\"chatRoomID\":\"" + room.id + "\",\"text\":\"typing…\"}}");
		TextView activityText = chat.get().findViewById(R.id.activity_text);
		waitFor(() -> activityText.getVisibility() == View.VISIBLE);
		assertEquals("typing…", activityText.getText().toString());
		// Closes with the normal-closure code 1000 once the test is done.
		benSocket.close(1000, null);
	}

	@Test
	public void aMessageSentWhileTheServerIsDownStaysUnsentWithItsNotificationAndGoesOnATap() throws Exception {
		Store.ChatRoom room = store.findOrAddChatRoom(null, List.of(ann.id, ben.id));
		signIn(ann);
		ActivityController<ChatActivity> chat = openRoom(room, "Ben Fox");
		// Stopping the server only after the room has opened means the send, not the room's
		// loading, is what meets the stopped server.
		server.stop();

		send(chat.get(), "Are you there?");
		Realm realm = Realm.getDefaultInstance();
		// The failed message is kept in Realm with the ERROR status rather than dropped.
		waitFor(() -> realm.where(ChatMessage.class).equalTo("status", ChatMessage.Status.ERROR.getValue()).count() == 1);

		// leaving the chat reschedules the unsent messages
		chat.pause();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(HandleUnsentMessagesService.class.getName(), service.getComponent().getClassName());
		// Built as an IntentService so that the queued intent is handled. With the server still
		// stopped, notification 102 is expected to appear.
		Robolectric.buildIntentService(HandleUnsentMessagesService.class, service).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notifications).getNotification(102) != null);
		// Nothing reached the store while the server was down.
		assertTrue(room.messages.isEmpty());

		// the server is back: tapping the failed message sends it again
		AppPreferences.setServerAddress(context, server.start());
		chat.resume();
		RecyclerView messages = chat.get().findViewById(R.id.messages_rv);
		// The failed message shows as the room's only row.
		waitFor(() -> messages.getChildCount() == 1);
		messages.getChildAt(0).performClick();
		waitFor(() -> realm.where(ChatMessage.class).equalTo("status", ChatMessage.Status.SENT.getValue()).count() == 1);
		// The resent message reaches the store with its original text.
		assertEquals("Are you there?", room.messages.get(0).getString("text"));
	}

	@Test
	public void aSharedDocumentOpensInTheViewer() throws Exception {
		Store.ChatRoom room = store.findOrAddChatRoom(null, List.of(ann.id, ben.id));
		// The message is seeded in the store before Ann opens the room, so it arrives with the
		// room's first load.
		room.messages.add(new JSONObject().put("messageID", "doc-1").put("chatRoomID", room.id)
				.put("senderID", ben.id).put("messageType", "document")
				.put("mediaURL", server.getHttpUrl() + "media/plan.pdf").put("sharedDocumentFileName", "plan.pdf")
				.put("creationDate", System.currentTimeMillis()).put("status", 1));
		signIn(ann);
		ActivityController<ChatActivity> chat = openRoom(room, "Ben Fox");
		RecyclerView messages = chat.get().findViewById(R.id.messages_rv);
		waitFor(() -> messages.getChildCount() == 1);
		// Tapping a document row starts the app's own document viewer.
		messages.getChildAt(0).performClick();

		Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WebViewActivityDocuments.class.getName(), viewer.getComponent().getClassName());
		WebViewActivityDocuments documents = start(WebViewActivityDocuments.class, viewer);
		// The viewer shows the file name carried in sharedDocumentFileName.
		assertTrue(texts(root(documents)).contains("plan.pdf"));
		// After the viewer opens, the stored message gains an opened date and status 4.
		waitFor(() -> room.messages.get(0).has("openedDate"));
		assertEquals(4, room.messages.get(0).getInt("status"));
	}

	@Test
	public void theCallTokenIsFetchedWhenTheChatOpens() throws Exception {
		// TokenFetcher is a process-wide singleton, so its token is cleared to tell a fresh fetch
		// apart from one left by an earlier test.
		TokenFetcher.INSTANCE.setToken(null);
		signIn(ann);
		ChatActivity.Companion.startChatRooms(context);
		openStarted();
		waitFor(() -> TokenFetcher.INSTANCE.getToken() != null);
		assertEquals(store.getCallToken(ann.id), TokenFetcher.INSTANCE.getToken());
		// Guards against both values being null, which would also pass the equality check.
		assertNotNull(store.getCallToken(ann.id));
	}

	/** Ann taps Ben's video message in their room; returns the player's intent it started. */
	private Intent tapVideoMessage() throws Exception {
		Store.ChatRoom room = store.findOrAddChatRoom(null, List.of(ann.id, ben.id));
		// Seeded the same way as the document message, but with the video type and a clip URL
		// under the server's media path.
		room.messages.add(new JSONObject().put("messageID", "video-1").put("chatRoomID", room.id)
				.put("senderID", ben.id).put("messageType", "video")
				.put("mediaURL", server.getHttpUrl() + "media/clip.mp4")
				.put("creationDate", System.currentTimeMillis()).put("status", 1));
		signIn(ann);
		RecyclerView messages = openRoom(room, "Ben Fox").get().findViewById(R.id.messages_rv);
		waitFor(() -> messages.getChildCount() == 1);
		messages.getChildAt(0).performClick();
		// Returns the next started intent without checking it, so callers assert on it or start
		// the player themselves.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void aVideoMessageOpensFullScreen() throws Exception {
		Intent player = tapVideoMessage();
		assertEquals(VideoViewActivityExo.class.getName(), player.getComponent().getClassName());
		// The player receives the message id in extra_param_6.
		assertEquals("video-1", player.getStringExtra("extra_param_6"));
		// Starting it checks only that the player screen builds from this intent.
		start(VideoViewActivityExo.class, player);
	}

	/**
	 * Ben sends the message through the server; Ann's open room shows it (read) at the bottom, in a
	 * row of the given holder.
	 */
	private <T> T receive(WebSocket benSocket, RecyclerView messages, Store.ChatRoom room, Class<T> holder,
						  JSONObject message) throws Exception {
		// The holder's class name doubles as the message id, so each kind of message in one test
		// gets its own id.
		String id = holder.getSimpleName();
		// message.put adds the id, sender, room and time to the caller's JSON in place, and the
		// result goes out as the params of action 1904.
		benSocket.send(new JSONObject().put("action", 1904).put("id", id).put("params", message.put("messageID", id)
				.put("userID", ben.id).put("chatRoomID", room.id).put("creationDate", System.currentTimeMillis())).toString());
		Realm realm = Realm.getDefaultInstance();
		// Waits until the Realm copy has status 3 and the room's row 0 holds this message.
		// findViewHolderForAdapterPosition stays null until that row is laid out.
		waitFor(() -> realm.where(ChatMessage.class).equalTo("messageID", id).equalTo("status", 3).count() == 1
				&& messages.findViewHolderForAdapterPosition(0) != null
				&& id.equals(((ChatMessageVH) messages.findViewHolderForAdapterPosition(0)).getCurrentMessage().getMessageID()));
		// The class must match exactly, so a subclass holder would fail here.
		assertEquals(holder, messages.findViewHolderForAdapterPosition(0).getClass());
		return holder.cast(messages.findViewHolderForAdapterPosition(0));
	}

	@Test
	public void photoAudioLocationAndWebLinkMessagesShowInTheirRowsAndOpenOnATap() throws Exception {
		Store.ChatRoom room = store.findOrAddChatRoom(null, List.of(ann.id, ben.id));
		signIn(ann);
		ActivityController<ChatActivity> chat = openRoom(room, "Ben Fox");
		RecyclerView messages = chat.get().findViewById(R.id.messages_rv);
		WebSocket benSocket = connectBen(new LinkedBlockingQueue<>());

		String audioUrl = server.getHttpUrl() + "media/voice.m4a";
		// Robolectric's media player needs registered info for this URL, here 3000 ms long, before
		// it can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audioUrl), new ShadowMediaPlayer.MediaInfo(3000, 0));
		receive(benSocket, messages, room, ChatMessageVHMediaAudio.class,
				new JSONObject().put("messageType", "audio").put("mediaURL", audioUrl)).itemView.findViewById(R.id.play_btn).performClick();
		waitFor(() -> ((ChatMessageVHMediaAudio) messages.findViewHolderForAdapterPosition(0)).getAudioPlaying());

		// a maps app takes the place's geo address
		ComponentName maps = new ComponentName("com.google.android.apps.maps", "Maps");
		IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
		geo.addCategory(Intent.CATEGORY_DEFAULT);
		geo.addDataScheme("geo");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(maps);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(maps, geo);
		receive(benSocket, messages, room, ChatMessageVHMediaLocation.class,
				new JSONObject().put("location", "45.1;19.8")).itemView.performClick();
		assertEquals("geo:45.1,19.8?z=17", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

		View link = receive(benSocket, messages, room, ChatMessageVHMediaWebLink.class, new JSONObject()
				.put("text", "Look https://example.org/trail").put("webLink", new JSONObject()
						.put("link", "https://example.org/trail").put("title", "Mountain trail").put("source", "example.org"))).itemView;
		// Waits for the title taken from the webLink object before checking the row's other texts.
		waitFor(() -> texts(link).contains("Mountain trail|"));
		assertTrue(texts(link).contains("Look|") && texts(link).contains("example.org|"));
		link.performClick();
		// The link row opens the URL from webLink as the started intent's data.
		assertEquals("https://example.org/trail", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

		// last: the photo's shared-element exit holds the room's layout until the room shows again
		String photoUrl = server.getHttpUrl() + "media/beach.jpg";
		// Only the started intent is checked; the photo screen itself is never started.
		receive(benSocket, messages, room, ChatMessageVHMediaImage.class,
				new JSONObject().put("messageType", "photo").put("mediaURL", photoUrl)).itemView.performClick();
		Intent photo = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PhotoViewActivity.class.getName(), photo.getComponent().getClassName());
		// The photo screen receives the media URL in extra_param_1.
		assertEquals(photoUrl, photo.getStringExtra("extra_param_1"));
		benSocket.close(1000, null);
	}

	@Test
	public void theVideoPlayerShowsItsBufferingAndPlaysAgainWhenTheUserComesBack() throws Exception {
		ActivityController<VideoViewActivityExo> player = Robolectric.buildActivity(VideoViewActivityExo.class,
				tapVideoMessage()).setup();
		TextView progress = player.get().findViewById(R.id.progress_message);
		// Before any data arrives, the progress line shows the buffering text at 0 percent.
		assertEquals(context.getString(R.string.buffering_video_perc, "0"), progress.getText().toString());

		// A full leave-and-return cycle, after which the player must be set to play again.
		player.pause().stop().restart().start().resume();
		assertTrue(((com.google.android.exoplayer2.ui.PlayerView) player.get().findViewById(R.id.video_view))
				.getPlayer().getPlayWhenReady());
	}

	@Test
	public void anIncomingCallRingsUntilTheCallFails() {
		// Checked through Robolectric's shadow vibrator, which records the vibration state.
		android.os.Vibrator vibrator = (android.os.Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// no default ringtone here: the ringtone player cannot be made
		rs.fensaria.highlanders_app.voiceVideoCalls.CallSoundPlayer player =
				rs.fensaria.highlanders_app.voiceVideoCalls.CallSoundPlayer.Companion.obtain(context,
						rs.fensaria.highlanders_app.voiceVideoCalls.tmp.VoiceVideoUsageType.INCOMING);
		// Vibration is the part checked, since the ringtone player can't be made here.
		player.playRinging(context);
		assertTrue(shadowOf(vibrator).isVibrating());

		// Playing the error sound stops the ringing vibration.
		player.playError();
		org.junit.Assert.assertFalse(shadowOf(vibrator).isVibrating());
		// Released so the obtained player does not outlive the test.
		player.release();
	}

	@Test
	public void aTurnedChatKeepsItsOnePageOfMessages() throws Exception {
		Store.ChatRoom room = store.findOrAddChatRoom(null, List.of(ann.id, ben.id));
		signIn(ann);
		ActivityController<ChatActivity> chat = openRoom(room, "Ben Fox");
		send(chat.get(), "Still here");
		// The sent message must show before the activity is recreated, or the check after recreate
		// would prove nothing.
		waitFor(() -> texts(root(chat.get())).contains("Still here"));

		// Recreate rebuilds the activity as a configuration change does, restoring its fragments.
		chat.recreate();
		waitFor(() -> texts(root(chat.get())).contains("Still here"));
		// A single back-stack entry shows the messages page was restored rather than added again
		// on top.
		assertEquals(1, chat.get().getSupportFragmentManager().getBackStackEntryCount());
	}
}
