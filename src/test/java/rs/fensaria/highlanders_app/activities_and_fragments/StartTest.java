/*
 * Each routing case starts SplashActivity with a given intent, waits for it to finish and reads
 * the activity it launched. Routing is then checked through that intent's class and extras. The
 * first-open case goes on to start the guide from the splash's own intent and taps through it.
 */
package rs.fensaria.highlanders_app.activities_and_fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import rs.fensaria.highlanders_app.ServerTestBase;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.HomeActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ProfileActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_user_guide.UserGuideActivity;
import rs.fensaria.highlanders_app.utility.AppPreferences;
import us.highlanders.app.R;

/**
 * Start: Splash routes to the guide on first open, else to Home, or to the profile's notifications
 * when a notification opened the app; the guide's last page leads to Home as a guest.
 */
public class StartTest extends ServerTestBase {

	private Intent routeFromSplash(Intent intent) throws Exception {
		SplashActivity splash = start(SplashActivity.class, intent);
		// Waiting until the splash finishes ensures its routing intent has been recorded.
		waitFor(splash::isFinishing);
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void firstOpenShowsTheGuideThenHomeAsGuest() throws Exception {
		// Undoes the base class's setting so the splash sees a first open.
		AppPreferences.setGuideCompleted(context, false);
		Intent next = routeFromSplash(new Intent(context, SplashActivity.class));
		assertEquals(UserGuideActivity.class.getName(), next.getComponent().getClassName());

		UserGuideActivity guide = start(UserGuideActivity.class, next);
		// Eight taps on next are expected to go past the guide's last page, which starts Home.
		for (int page = 0; page < 8; page++)
			guide.findViewById(R.id.btn_next).performClick();
		Intent home = shadowOf(guide).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// Finishing the guide also clears the first-open flag.
		assertFalse(AppPreferences.isFirstOpen(context));
		assertTrue(guide.isFinishing());
	}

	@Test
	public void laterOpenGoesHomeOrToTheNotificationsOrTheChats() throws Exception {
		Intent next = routeFromSplash(new Intent(context, SplashActivity.class));
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

		next = routeFromSplash(new Intent(context, SplashActivity.class)
				.putExtra("notification_received", "notification_generic"));
		assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
		// The generic notification route passes fragment code 26 to the profile.
		assertEquals(26, next.getIntExtra("fragment_code", 0));

		next = routeFromSplash(new Intent(context, SplashActivity.class)
				.putExtra("notification_received", "notification_chat"));
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		// A chat notification goes to Home with 3 in extra_param_1, instead of to the profile.
		assertEquals(3, next.getIntExtra("extra_param_1", 0));
	}
}
