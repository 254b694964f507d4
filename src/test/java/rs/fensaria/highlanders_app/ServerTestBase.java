package rs.fensaria.highlanders_app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import io.realm.Realm;
import rs.fensaria.highlanders_app.models.HLInterests;
import rs.fensaria.highlanders_app.models.HLNotifications;
import rs.fensaria.highlanders_app.models.HLPosts;
import rs.fensaria.highlanders_app.models.HLUser;
import rs.fensaria.highlanders_app.utility.AppPreferences;
import rs.fensaria.highlanders_app.utility.image.EventBus;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;
import server.StandInServer;
import server.Store;

/**
 * Starts the stand-in server on loopback and points the app's server setting at it; each test
 * starts from an empty Realm and fresh singletons (the receivers of earlier tests' screens go with the
 * broadcast manager).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

	protected StandInServer server;
	protected Store store;
	protected Context context;

	@Before
	public void startServer() throws Exception {
		// Nulls each static singleton so that no connection, cache or receiver of an earlier test
		// is carried over. LocalBroadcastManager keeps its instance in mInstance, the others in
		// instance.
		for (Class<?> type : new Class<?>[] {SocketManager.class, HLPosts.class, HLNotifications.class,
				HLInterests.class, EventBus.class, LocalBroadcastManager.class}) {
			java.lang.reflect.Field field = type.getDeclaredField(
					type == LocalBroadcastManager.class ? "mInstance" : "instance");
			field.setAccessible(true);
			field.set(null, null);
		}
		// Each test starts with an empty default Realm, so no user is signed in until signIn.
		Realm.getDefaultInstance().executeTransaction(realm -> realm.deleteAll());
		context = RuntimeEnvironment.getApplication();
		server = new StandInServer();
		store = server.getStore();
		// SocketManager connects to this address on the first request it sends.
		AppPreferences.setServerAddress(context, server.start());
		// The guide is marked done so screens skip it; StartTest clears this where the guide
		// itself is tested.
		AppPreferences.setGuideCompleted(context, true);
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * Stores the user as the signed-in one, as the log-in reply does.
	 */
	protected HLUser signIn(Store.Account account) throws Exception {
		Realm realm = Realm.getDefaultInstance();
		// Reading the user back returns the stored copy, which is what the app itself will read.
		HLUser user = new HLUser().deserializeToClass(store.userJson(account));
		user.write(realm);
		return new HLUser().readUser(realm);
	}

	/**
	 * Runs the main looper until the condition holds: replies come from the socket's thread.
	 */
	protected void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 600 rounds of 50 ms looper time plus 20 ms of real sleep, about 12 s in all.
		// After that the assert reports the timeout.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		assertTrue("condition not met in time", condition.getAsBoolean());
	}

	/** The host's page of the type once its view is made, null before. */
	protected static <T extends Fragment> T shownPage(FragmentActivity host, Class<T> type) {
		// A fragment counts only once its view exists, so pages added but not yet created are
		// skipped.
		for (Fragment fragment : host.getSupportFragmentManager().getFragments())
			if (type.isInstance(fragment) && fragment.getView() != null)
				return type.cast(fragment);
		return null;
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() runs through resume, so receivers registered in onResume are already in place.
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
