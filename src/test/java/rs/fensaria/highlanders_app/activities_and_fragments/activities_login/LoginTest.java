/*
 * Drives the login screens through their views as a user would: it types into fields, clicks
 * buttons, then checks which activity was started next, the latest toast or dialog, and what the
 * server's store or the Realm user holds afterwards. Each test seeds the store first and then
 * follows one path: a guest sent to log in, failed log-ins, sign-up through the H-code
 * confirmation, password reset, or recreation after a confirmed sign-up. The helpers type and
 * logIn fill the fields before the click, so the click reads the typed values. Results of server
 * replies are checked inside waitFor conditions rather than right after the click.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;
import rs.fensaria.highlanders_app.ServerTestBase;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.HomeActivity;
import rs.fensaria.highlanders_app.models.HLUser;
import server.Store;
import us.highlanders.app.R;

/**
 * Log in, sign up with its H-code and confirmation, and the password reset, against the stand-in server.
 */
public class LoginTest extends ServerTestBase {

	/**
	 * Casts the view with the given id to EditText, so a wrong id or a view of another kind fails
	 * the test at once.
	 */
	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Starts LoginActivity from the given intent, so a caller can pass the intent a guest action
	 * produced. It then fills both fields and clicks log in, and returns without waiting for the
	 * server's reply.
	 */
	private LoginActivity logIn(Intent intent, String email, String password) throws Exception {
		LoginActivity login = start(LoginActivity.class, intent);
		type(login, R.id.email_login, email);
		type(login, R.id.password_login, password);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	/**
	 * A guest pressing the main action on home is sent to LoginActivity. Logging in from that same
	 * intent must finish the login screen, start HomeActivity and leave the user in Realm with the
	 * store's id and name.
	 */
	@Test
	public void aGuestCreatingAPostLogsInAndGetsHomeAsThatUser() throws Exception {
		Store.Account ann = store.addUser("ann@example.com", "secret123", "Ann Lee");
		HomeActivity guest = start(HomeActivity.class, new Intent(context, HomeActivity.class));
		guest.findViewById(R.id.main_action_btn).performClick();
		// Robolectric only records the started intent, so the test starts LoginActivity itself
		// from it.
		Intent next = shadowOf(guest).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		LoginActivity login = logIn(next, "ann@example.com", "secret123");
		// Checking the next started activity before the screen finishes could find none yet.
		waitFor(login::isFinishing);
		assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// Reads back from the default Realm instance; the id must equal the account id the store
		// created.
		HLUser user = new HLUser().readUser(Realm.getDefaultInstance());
		assertEquals(ann.id, user.getId());
		assertEquals("Ann Lee", user.getCompleteName());
	}

	@Test
	public void aWrongPasswordOrUnknownEmailShowsTheServersError() throws Exception {
		store.addUser("ann@example.com", "secret123", "Ann Lee");
		// Each row holds an email, a password and the exact error text expected. The second row's
		// email was never added to the store.
		String[][] cases = {{"ann@example.com", "wrong-one", "Wrong password"},
				{"bob@example.com", "secret123", "No account is registered with this e-mail"}};
		for (String[] attempt : cases) {
			LoginActivity login = logIn(new Intent(context, LoginActivity.class), attempt[0], attempt[1]);
			// The toast must equal the server's message exactly; a failed log-in keeps the screen
			// open and starts no activity.
			waitFor(() -> attempt[2].equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(login.isFinishing());
			assertNull(shadowOf(login).getNextStartedActivity());
		}
	}

	@Test
	public void aSignUpWithAnHcodeReachesTheConfirmDialog() throws Exception {
		// The interest is registered under the code CHESS, five letters, one for each H-code box
		// below.
		Store.Interest club = store.addInterest("Chess Club", null, "CHESS");
		LoginActivity login = start(LoginActivity.class, new Intent(context, LoginActivity.class));
		// The switch button shows the sign-up form, checked visible before its fields are typed.
		login.findViewById(R.id.switch_btn).performClick();
		assertEquals(View.VISIBLE, login.findViewById(R.id.signup_form).getVisibility());
		type(login, R.id.user_name, "Ann Lee");
		type(login, R.id.email_signup, "ann@example.com");
		type(login, R.id.password_signup, "secret123");
		login.findViewById(R.id.btn_signup).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(SignupConfirmActivity.class.getName(), next.getComponent().getClassName());

		SignupConfirmActivity confirm = start(SignupConfirmActivity.class, next);
		assertEquals("ann@example.com", ((TextView) confirm.findViewById(R.id.email_confirm)).getText().toString());
		int[] boxes = {R.id.hcode_1, R.id.hcode_2, R.id.hcode_3, R.id.hcode_4, R.id.hcode_5};
		// substring(i, i + 1) puts letter i of CHESS into box i: box 0 gets C and box 4 gets S.
		for (int i = 0; i < boxes.length; i++)
			type(confirm, boxes[i], "CHESS".substring(i, i + 1));
		View interest = confirm.findViewById(R.id.hcode_interest);
		// The interest row becomes visible only after all five boxes are filled and the code's
		// interest, here Chess Club, comes back.
		waitFor(() -> interest.getVisibility() == View.VISIBLE);
		assertEquals("Chess Club", ((TextView) interest.findViewById(R.id.name)).getText().toString());

		((EditText) confirm.findViewById(R.id.password_signup_confirm).findViewById(R.id.edit_text)).setText("secret123");
		confirm.findViewById(R.id.main_button).performClick();
		// Once the dialog shows, the store holds Ann with the club's id among her interests, so
		// the H-code went along with the sign-up.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		Store.Account ann = store.findUserByEmail("ann@example.com");
		assertEquals("Ann Lee", ann.name);
		assertTrue(ann.interests.contains(club.id));
	}

	@Test
	public void aPasswordResetIsAskedForAKnownEmail() throws Exception {
		store.addUser("ann@example.com", "secret123", "Ann Lee");
		LoginActivity login = start(LoginActivity.class, new Intent(context, LoginActivity.class));
		login.findViewById(R.id.password_recovery).performClick();
		ResetPasswordActivity reset = start(ResetPasswordActivity.class, shadowOf(login).getNextStartedActivity());

		// An unknown email comes first and must bring the server's error as a toast. Then the
		// known email brings the sent message and leaves a reset entry in the store.
		type(reset, R.id.reset_pwd_email, "bob@example.com");
		reset.findViewById(R.id.main_button).performClick();
		waitFor(() -> "No account is registered with this e-mail".equals(ShadowToast.getTextOfLatestToast()));

		type(reset, R.id.reset_pwd_email, "ann@example.com");
		reset.findViewById(R.id.main_button).performClick();
		waitFor(() -> context.getString(R.string.reset_password_sent).equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(store.getPasswordReset("ann@example.com"));
	}

	/**
	 * The same sign-up without an H-code. Once the dialog shows, recreating the confirm activity
	 * must leave the new instance finishing.
	 */
	@Test
	public void aConfirmedSignUpClosesWhenRecreated() throws Exception {
		LoginActivity login = start(LoginActivity.class, new Intent(context, LoginActivity.class));
		login.findViewById(R.id.switch_btn).performClick();
		type(login, R.id.user_name, "Ann Lee");
		type(login, R.id.email_signup, "ann@example.com");
		type(login, R.id.password_signup, "secret123");
		login.findViewById(R.id.btn_signup).performClick();
		// Built with a controller instead of start so that recreate can be called on it later.
		org.robolectric.android.controller.ActivityController<SignupConfirmActivity> confirm = org.robolectric.Robolectric
				.buildActivity(SignupConfirmActivity.class, shadowOf(login).getNextStartedActivity()).setup();
		((EditText) confirm.get().findViewById(R.id.password_signup_confirm).findViewById(R.id.edit_text)).setText("secret123");
		confirm.get().findViewById(R.id.main_button).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

		confirm.recreate();
		assertTrue(confirm.get().isFinishing());
	}
}
