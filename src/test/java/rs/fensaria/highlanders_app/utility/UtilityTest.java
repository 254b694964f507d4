/*
 * Exercises the media caches, the download receiver that fills them, the caches' free-space check,
 * the paging scroll listener and the redirect of a guest to log in. Downloads are completed by
 * hand. FinishedDownloads replaces DownloadManager.query so that only the id set by finishDownload
 * answers with a successful row, and finishDownload then broadcasts ACTION_DOWNLOAD_COMPLETE and
 * idles the main looper so the receiver runs before the asserts. The caches and the receiver are
 * kept in singletons, so forgetCaches clears their instances and the pending queues before each
 * test. A miss in getMedia is then what queues the id that finishDownload completes.
 */
package rs.fensaria.highlanders_app.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDownloadManager.ShadowQuery;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import kotlin.Triple;
import rs.fensaria.highlanders_app.ServerTestBase;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.HomeActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_login.LoginActivity;
import rs.fensaria.highlanders_app.base.BaseSingletonWithArgument;
import rs.fensaria.highlanders_app.utility.cache.AudioVideoCache;
import rs.fensaria.highlanders_app.utility.cache.PicturesCache;
import rs.fensaria.highlanders_app.utility.image.MediaType;
import us.highlanders.app.R;

/**
 * The helpers the jobs rest on: the media caches filled by finished downloads, their free-space
 * rule, the paging rule of the lists, and the guest block.
 */
@Config(shadows = UtilityTest.FinishedDownloads.class)
public class UtilityTest extends ServerTestBase {

	/**
	 * The download manager with the columns the DownloadReceiver reads: a query for the id of the
	 * finished download the test set answers with it.
	 */
	@Implements(DownloadManager.class)
	public static class FinishedDownloads extends ShadowDownloadManager {
		/**
		 * Static because Robolectric creates the shadow instance itself. finishedId picks which
		 * query gets a row, and finished holds that row's four values in column order.
		 */
		static long finishedId;
		static Object[] finished;

		@Implementation
		@Override
		protected Cursor query(DownloadManager.Query query) {
			// The row in finished must follow this column order: status, local URI, media type,
			// total size.
			MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_STATUS,
					DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_MEDIA_TYPE,
					DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
			// Only the first queried id is compared; any other id gets an empty cursor, as for an
			// unknown download.
			if (((ShadowQuery) Shadow.extract(query)).getIds()[0] == finishedId)
				cursor.addRow(finished);
			return cursor;
		}
	}

	private void finishDownload(String localUri, String mimeType) {
		// peek reads the head of the pending ids without removing it. The receiver's handling
		// takes it off, as the empty queue asserted later shows.
		finishDownload(DownloadReceiver.Companion.getPendingIds().peek(), localUri, mimeType);
	}

	private void finishDownload(long id, String localUri, String mimeType) {
		FinishedDownloads.finishedId = id;
		// The total size goes in as the string 1234, alongside the successful status.
		FinishedDownloads.finished = new Object[] {DownloadManager.STATUS_SUCCESSFUL, localUri, mimeType, "1234"};
		context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// The broadcast is delivered on the main looper; idling it runs the receiver before this
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Caches made by earlier tests hold an earlier application, and their downloads are pending.
	 */
	@Before
	public void forgetCaches() throws Exception {
		// Both caches keep their singleton in the instance field declared on
		// BaseSingletonWithArgument, so the same Field is set to null on each companion.
		for (Object companion : new Object[] {PicturesCache.Companion, AudioVideoCache.Companion}) {
			java.lang.reflect.Field field = BaseSingletonWithArgument.class.getDeclaredField("instance");
			field.setAccessible(true);
			field.set(companion, null);
		}
		// A null target is passed because this instance field is static.
		java.lang.reflect.Field receiver = DownloadReceiver.class.getDeclaredField("instance");
		receiver.setAccessible(true);
		receiver.set(null, null);
		// The queues are emptied so that ids from earlier tests cannot be peeked or completed.
		DownloadReceiver.Companion.getPendingIds().clear();
		DownloadReceiver.Companion.getPendingFiles().clear();
	}

	@Test
	public void finishedDownloadsFillTheCacheOfTheirType() throws Exception {
		PicturesCache pictures = PicturesCache.Companion.getInstance(context);
		AudioVideoCache audioVideo = AudioVideoCache.Companion.getInstance(context);
		String picture = "http://127.0.0.1/media/p1/beach.jpg";
		String video = "http://127.0.0.1/media/v1/surf.mp4";

		// The miss queues a download; once it finishes, the same URL maps to the local file.
		assertNull(pictures.getMedia(picture, MediaType.PHOTO));
		finishDownload("file:///sdcard/hl-cache/hl-pictures/beach.jpg", "image/jpeg");
		assertEquals(Uri.parse("file:///sdcard/hl-cache/hl-pictures/beach.jpg"),
				pictures.getMedia(picture, MediaType.PHOTO));

		assertNull(audioVideo.getMedia(video, MediaType.VIDEO));
		finishDownload("file:///sdcard/hl-cache/hl-videos/surf.mp4", "video/mp4");
		assertEquals(Uri.parse("file:///sdcard/hl-cache/hl-videos/surf.mp4"),
				audioVideo.getMedia(video, MediaType.VIDEO));
		// Both downloads were handled, so no id is left pending.
		assertTrue(DownloadReceiver.Companion.getPendingIds().isEmpty());
	}

	@Test
	public void cachesFreeSpaceOnlyOverTheirLimit() throws Exception {
		// The returned directories are the folders the free-space check must report back.
		File videos = context.getExternalFilesDir("hl-cache/hl-videos");
		File pictures = context.getExternalFilesDir("hl-cache/hl-pictures");
		AudioVideoCache audioVideo = AudioVideoCache.Companion.getInstance(context);
		PicturesCache picturesCache = PicturesCache.Companion.getInstance(context);
		// With empty folders, neither cache needs room for a 1000-byte file.
		assertFalse(audioVideo.mustFreeUpSpace(1000, MediaType.VIDEO).getFirst());
		assertFalse(picturesCache.mustFreeUpSpace(1000, MediaType.PHOTO).getFirst());

		try (RandomAccessFile file = new RandomAccessFile(new File(videos, "old.mp4"), "rw")) {
			// setLength makes the files as large as given without writing them: 499,999,000 bytes
			// of video and 199,000,000 of pictures.
			file.setLength(499_999_000);
		}
		try (RandomAccessFile file = new RandomAccessFile(new File(pictures, "old.jpg"), "rw")) {
			file.setLength(199_000_000);
		}
		// 499,999,000 + 1000 reaches exactly 500,000,000 and is not over. 3000 more goes 2000
		// over, and that amount comes back with the video folder.
		assertFalse(audioVideo.mustFreeUpSpace(1000, MediaType.VIDEO).getFirst());
		Triple<Boolean, Integer, File> video = audioVideo.mustFreeUpSpace(3000, MediaType.VIDEO);
		assertEquals(new Triple<>(true, 2000, videos), video);
		// Likewise for pictures: 199,000,000 + 2,000,000 is 201,000,000, and 1,000,000 over comes
		// back with the pictures folder.
		Triple<Boolean, Integer, File> picture = picturesCache.mustFreeUpSpace(2_000_000, MediaType.PHOTO);
		assertEquals(new Triple<>(true, 1_000_000, pictures), picture);
	}

	/**
	 * The test sets the row count directly. Each row is a plain 100-pixel-high view, so the
	 * 1000-pixel list shows ten rows at a time.
	 */
	private static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		int count;

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View row = new View(parent.getContext());
			row.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
			return new RecyclerView.ViewHolder(row) {};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}

		@Override
		public int getItemCount() {
			return count;
		}
	}

	@Test
	public void listsLoadTheNextPageNearTheEndOfAFullPageOnly() {
		RecyclerView list = new RecyclerView(context);
		list.setLayoutManager(new LinearLayoutManager(context));
		Rows rows = new Rows();
		list.setAdapter(rows);
		List<Integer> loads = new ArrayList<>();
		// Records the row count at each onLoadMore, so the list shows which steps started a load.
		LoadMoreScrollListener listener = new LoadMoreScrollListener() {
			@Override
			public void onLoadMore() {
				loads.add(rows.count);
			}
		};
		int[][] steps = {
				{20, 0}, {20, 0},   // a full page shown to its end: one load, not one per scroll
				{40, 0},            // the next page arrived, its end not reached
				{40, 39},           // its end reached
				{45, 44}};          // a short page: the last one
		for (int[] step : steps) {
			rows.count = step[0];
			rows.notifyDataSetChanged();
			list.scrollToPosition(step[1]);
			// Measure and layout are done by hand so the layout manager knows which rows are
			// visible before onScrolled is called.
			list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 100, 1000);
			// A downward scroll of 10 is passed straight to the listener, which decides from the
			// laid-out positions.
			listener.onScrolled(list, 0, 10);
		}
		// Loads happen only at 20 and 40. The repeat at 20, the unreached end at 40 and the count
		// of 45 give none.
		assertEquals(List.of(20, 40), loads);
	}

	@Test
	public void aGuestIsSentToLogInInsteadOfActing() throws Exception {
		HomeActivity guest = start(HomeActivity.class, new Intent(context, HomeActivity.class));
		// For a guest, the profile tab starts LoginActivity.
		guest.findViewById(R.id.bottom_profile).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

		signIn(store.addUser("ann@example.com", "Secret123", "Ann"));
		HomeActivity member = start(HomeActivity.class, new Intent(context, HomeActivity.class));
		// Clearing the recorded intents makes the null check below about the click alone, not
		// about anything started while the screen was set up.
		shadowOf(member).clearNextStartedActivities();
		member.findViewById(R.id.bottom_profile).performClick();
		assertNull(shadowOf(member).getNextStartedActivity());
	}

	@Test
	public void aDownloadFinishingBeforeAnEarlierOneFillsTheCache() throws Exception {
		AudioVideoCache audioVideo = AudioVideoCache.Companion.getInstance(context);
		String slow = "http://127.0.0.1/media/v1/long.mp4";
		String quick = "http://127.0.0.1/media/v2/short.mp4";
		assertNull(audioVideo.getMedia(slow, MediaType.VIDEO));
		assertNull(audioVideo.getMedia(quick, MediaType.VIDEO));
		// Both misses queued an id: ids[0] for the slow video and ids[1] for the quick one.
		Long[] ids = DownloadReceiver.Companion.getPendingIds().toArray(new Long[0]);

		// The later queued download finishes first, so the receiver has to match it by id and not
		// by the head of the queue.
		finishDownload(ids[1], "file:///sdcard/hl-cache/hl-videos/short.mp4", "video/mp4");
		assertEquals(Uri.parse("file:///sdcard/hl-cache/hl-videos/short.mp4"),
				audioVideo.getMedia(quick, MediaType.VIDEO));
		finishDownload(ids[0], "file:///sdcard/hl-cache/hl-videos/long.mp4", "video/mp4");
		assertEquals(Uri.parse("file:///sdcard/hl-cache/hl-videos/long.mp4"),
				audioVideo.getMedia(slow, MediaType.VIDEO));
	}
}
