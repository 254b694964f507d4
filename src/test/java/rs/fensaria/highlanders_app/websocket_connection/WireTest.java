/*
 * Checks the round trip between screens and the server: a request made from an activity's views,
 * the reply delivered back as a local broadcast, and what the screen then shows. The language list
 * and the password reset are the screens used. A stopped server, a paused activity and pushes sent
 * straight through LocalBroadcastManager cover the other paths. requestReset clears the latest
 * toast before each request, so a wait for a non-null toast stops only at the reply to that
 * request.
 */
package rs.fensaria.highlanders_app.websocket_connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import rs.fensaria.highlanders_app.ServerTestBase;
import rs.fensaria.highlanders_app.activities_and_fragments.SelectLanguageActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_login.ResetPasswordActivity;
import us.highlanders.app.R;

/**
 * The wire: a screen's request reaches the stand-in server and the reply comes back through
 * ServerMessageReceiver to the screen's callbacks (success, error with the server's text, request
 * failed); and the base activity takes replies only while resumed.
 */
public class WireTest extends ServerTestBase {

	/**
	 * Builds each row through the adapter's getView with no view to reuse, so it reads the
	 * adapter's texts even for rows not laid out.
	 */
	private static List<String> shownLanguages(SelectLanguageActivity activity) {
		ListView list = activity.findViewById(R.id.language_list_view);
		ListAdapter adapter = list.getAdapter();
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			shown.add(((TextView) adapter.getView(i, null, list)).getText().toString());
		return shown;
	}

	private void requestReset(ResetPasswordActivity activity, String email) {
		// Without this reset, the previous request's toast would end the next wait at once.
		ShadowToast.reset();
		((EditText) activity.findViewById(R.id.reset_pwd_email)).setText(email);
		activity.findViewById(R.id.main_button).performClick();
	}

	@Test
	public void languagesComeFromTheServer() throws Exception {
		store.addLanguage("Klingon");
		SelectLanguageActivity activity = start(SelectLanguageActivity.class,
				new Intent(context, SelectLanguageActivity.class));

		// The list fills only after the reply, hence the wait for the added language. The whole
		// list must then equal the store's languages in the same order.
		waitFor(() -> shownLanguages(activity).contains("Klingon"));
		assertEquals(store.getLanguages(), shownLanguages(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.language_list_view).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.no_result).getVisibility());
	}

	@Test
	public void passwordResetErrorShowsTheServersTextAndAKnownEmailSucceeds() throws Exception {
		store.addUser("ann@example.com", "Secret123", "Ann");
		ResetPasswordActivity activity = start(ResetPasswordActivity.class,
				new Intent(context, ResetPasswordActivity.class));
		View progress = activity.findViewById(R.id.generic_progress_indicator);

		requestReset(activity, "nobody@example.com");
		// The progress indicator shows right after the click and is gone again once the error
		// reply is handled.
		assertEquals(View.VISIBLE, progress.getVisibility());
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("No account is registered with this e-mail", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, progress.getVisibility());

		requestReset(activity, "ann@example.com");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.reset_password_sent), ShadowToast.getTextOfLatestToast());
		assertNotNull(store.getPasswordReset("ann@example.com"));
	}

	@Test
	public void aRequestWhileTheServerIsDownFails() throws Exception {
		// With the server stopped, the request fails and the screen shows its no-result view
		// instead of the list.
		server.stop();
		SelectLanguageActivity activity = start(SelectLanguageActivity.class,
				new Intent(context, SelectLanguageActivity.class));

		waitFor(() -> activity.findViewById(R.id.no_result).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.language_list_view).getVisibility());
	}

	@Test
	public void anActivityShowsItsContentAndTakesRepliesOnlyWhileResumed() throws Exception {
		ActivityController<ResetPasswordActivity> controller = Robolectric.buildActivity(
				ResetPasswordActivity.class, new Intent(context, ResetPasswordActivity.class)).setup();
		assertTrue(controller.get().findViewById(R.id.root_content).isShown());
		// a reply as SocketManager broadcasts it, here without a session id
		Intent reply = new Intent("broadcast_server_response")
				.putExtra("extra_param_1", 1007)
				.putExtra("extra_param_2", "[]");
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);

		// While paused, the reply of code 1007 with an empty array brings no toast; after resume
		// the same reply shows the reset-sent text.
		controller.pause();
		ShadowToast.reset();
		// sendBroadcastSync delivers to the registered receivers before it returns, so the toast
		// is checked without waiting.
		broadcasts.sendBroadcastSync(reply);
		assertNull(ShadowToast.getTextOfLatestToast());

		controller.resume();
		broadcasts.sendBroadcastSync(reply);
		assertEquals(context.getString(R.string.reset_password_sent), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void everyPushWithoutASessionIdReachesTheScreen() throws Exception {
		start(ResetPasswordActivity.class, new Intent(context, ResetPasswordActivity.class));
		Intent push = new Intent("broadcast_realtime_communication")
				.putExtra("extra_param_1", 1007)
				.putExtra("extra_param_2", "[]");

		// Sent twice to show that a second push with the same contents still reaches the screen.
		for (int i = 0; i < 2; i++) {
			ShadowToast.reset();
			LocalBroadcastManager.getInstance(context).sendBroadcastSync(push);
			assertEquals(context.getString(R.string.reset_password_sent), ShadowToast.getTextOfLatestToast());
		}
	}
}
