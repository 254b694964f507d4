/*
 * Drives the post editor from Home in Robolectric against the server's store. A signed-in user
 * opens the editor with Home's main button, types and sends. The editor's result is then handed
 * back to Home by hand so the timeline reloads. Each test checks both the stored post and the
 * first row of the timeline. The photo test first registers a content provider under the media
 * store authority holding one image row, so the editor's gallery strip has a picture to pick. The
 * helpers share `me` and `home`, so startHome must run before feed, firstPostText, send or
 * mainButton.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_create_post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import rs.fensaria.highlanders_app.ServerTestBase;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.HomeActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineFragment;
import server.Store;
import us.highlanders.app.R;

/**
 * Creating a text post and a photo post from the gallery strip, editing a post, and an empty post refused.
 */
public class CreatePostTest extends ServerTestBase {

	/**
	 * Stand-in for the device's media store: the rows inserted, every one returned by a query.
	 */
	public static class DeviceMedia extends ContentProvider {
		/**
		 * Rows are kept in insertion order, and insert's returned id is the row count after
		 * adding, so the first row gets id 1.
		 */
		private final List<ContentValues> rows = new ArrayList<>();

		@Override public boolean onCreate() { return true; }

		/**
		 * Builds a cursor whose columns are exactly the requested projection and ignores
		 * selection, arguments and sort order, so every inserted row comes back; a column a row
		 * lacks reads as null.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (ContentValues row : rows) {
				Object[] values = new Object[projection.length];
				// Copies each requested column by name, e.g. a projection of {_id, _data} gives
				// each row's _ID then DATA value.
				for (int i = 0; i < projection.length; i++)
					values[i] = row.get(projection[i]);
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Created by startHome only when still null, so a test can add the account and its posts
	 * before Home starts.
	 */
	private Store.Account me;
	private HomeActivity home;

	private void startHome() throws Exception {
		if (me == null)
			me = store.addUser("ann@example.com", "secret123", "Ann Lee");
		signIn(me);
		home = start(HomeActivity.class, new Intent(context, HomeActivity.class));
	}

	private RecyclerView feed() {
		// Home's timeline list; the fragment's view exists only after startHome has run.
		return shownPage(home, TimelineFragment.class).getView().findViewById(R.id.generic_rv);
	}

	private String firstPostText() {
		RecyclerView list = feed();
		// Scrolls to the top and drains the main looper so row 0 is laid out and bound; without
		// idling, findViewHolderForAdapterPosition can return null.
		list.scrollToPosition(0);
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.main_view)).getText().toString();
	}

	/** Sends the editor's post; the editor's result goes back to Home. */
	private String send(CreatePostActivityMod editor, Intent opened, String text) throws Exception {
		((EditText) editor.findViewById(R.id.post_edit_text)).setText(text);
		editor.findViewById(R.id.btn_send).performClick();
		// Sending goes through the server, so the editor finishes later and its result is read
		// only after that.
		waitFor(editor::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		Intent result = shadowOf(editor).getResultIntent();
		// Robolectric does not deliver the result to Home by itself; passing the intent Home
		// started with lets receiveResult find Home's request code for it.
		shadowOf(home).receiveResult(opened, Activity.RESULT_OK, result);
		// The id of the new or edited post comes back in extra_param_1.
		return result.getStringExtra("extra_param_1");
	}

	/** Home's main button opens the editor. */
	private Intent mainButton() {
		home.findViewById(R.id.main_action_btn).performClick();
		// Takes the started intent off Robolectric's queue, so a later call only sees later
		// starts.
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void aTextPostAppearsInTheFeed() throws Exception {
		startHome();
		Intent opened = mainButton();
		// The editor is started from the very intent Home sent, which send later passes back to
		// Home.
		String id = send(start(CreatePostActivityMod.class, opened), opened, "Hello world");
		assertEquals("Hello world", store.getPost(id).content);
		waitFor(() -> feed().getAdapter().getItemCount() == 1);
		assertEquals("Hello world", firstPostText());
	}

	@Test
	public void aPhotoPickedFromTheGalleryStripAppearsInTheFeed() throws Exception {
		// An 8×8 bitmap saved as PNG in the cache dir gives the media row a real file behind its
		// DATA path.
		File picture = new File(context.getCacheDir(), "beach.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Registers DeviceMedia under the media store authority, so the editor's gallery query
		// reads the row inserted below.
		Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
		ContentValues row = new ContentValues();
		row.put(MediaStore.Files.FileColumns._ID, 1);
		// DATE_ADDED is in seconds, hence the millisecond clock divided by 1000.
		row.put(MediaStore.Files.FileColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		row.put(MediaStore.Files.FileColumns.DATA, picture.getAbsolutePath());
		row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
		context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), row);
		// Granted before Home and the editor start, so the permission is already in place when the
		// gallery strip loads.
		shadowOf((Application) context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

		startHome();
		Intent opened = mainButton();
		CreatePostActivityMod editor = start(CreatePostActivityMod.class, opened);
		RecyclerView strip = editor.findViewById(R.id.custom_gallery_rv);
		// The strip fills asynchronously and should show exactly the one row DeviceMedia holds.
		waitFor(() -> strip.getAdapter() != null && strip.getAdapter().getItemCount() == 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Clicking the first thumbnail's image selects it as the post's photo; the idle above
		// makes sure the holder at position 0 exists.
		strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_view).performClick();

		String id = send(editor, opened, "At the beach");
		Store.Post post = store.getPost(id);
		// The type is compared case-insensitively; the typed text becomes the caption while
		// content holds the uploaded photo's URL.
		assertEquals("photo", post.type.toLowerCase());
		assertEquals("At the beach", post.caption);
		assertTrue(post.content.startsWith("http"));
		waitFor(() -> feed().getAdapter().getItemCount() == 1);
	}

	@Test
	public void editingAPostChangesItsTextInTheFeed() throws Exception {
		// The account is made before startHome so the post already exists when the timeline first
		// loads; startHome then reuses it.
		me = store.addUser("ann@example.com", "secret123", "Ann Lee");
		Store.Post post = store.addPost(me.id, "text", "First words", null);
		startHome();
		waitFor(() -> feed().getAdapter().getItemCount() == 1);

		// As the post options sheet opens the editor
		Intent opened = new Intent(context, CreatePostActivityMod.class).putExtra("extra_param_1", post.id);
		// Registers the intent under request code 7 so receiveResult in send can match it to Home.
		home.startActivityForResult(opened, 7);
		CreatePostActivityMod editor = start(CreatePostActivityMod.class, opened);
		// Given a post id in extra_param_1, the editor opens filled with that post's current text.
		assertEquals("First words", ((EditText) editor.findViewById(R.id.post_edit_text)).getText().toString());
		send(editor, opened, "Better words");
		// post is the object the store returned, and the server's edit is visible on it directly.
		assertEquals("Better words", post.content);
		// The feed reloads asynchronously after Home receives the result, so the row text is
		// polled.
		waitFor(() -> "Better words".equals(firstPostText()));
	}

	@Test
	public void anEmptyPostIsRefused() throws Exception {
		startHome();
		CreatePostActivityMod editor = start(CreatePostActivityMod.class, mainButton());
		((EditText) editor.findViewById(R.id.post_edit_text)).setText("   ");
		editor.findViewById(R.id.btn_send).performClick();
		// Checked right after the click without waiting, so the refusal happens on the spot; the
		// editor stays open and the store stays empty.
		assertEquals(context.getString(R.string.error_cpost_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		assertTrue(store.getPosts().isEmpty());
	}
}
