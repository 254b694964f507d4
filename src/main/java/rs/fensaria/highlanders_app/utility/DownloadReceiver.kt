/*
 * Handles DownloadManager completion broadcasts by acting only on ids found in the shared
 * pendingIds queue, and hands each successful download's local URI and size to the picture or
 * audio/video cache set on this receiver. The pending id queue and the pending file-name set live
 * in the companion object, so every receiver instance sees the same ones, and getInstance hands
 * out one lazily created receiver. The caches must be assigned before the broadcast arrives, or
 * the id is taken out of pendingIds without the download being cached.
 */
package rs.fensaria.highlanders_app.utility

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import rs.fensaria.highlanders_app.utility.cache.AudioVideoCache
import rs.fensaria.highlanders_app.utility.cache.PicturesCache
import rs.fensaria.highlanders_app.utility.cache.isAudioType
import rs.fensaria.highlanders_app.utility.cache.isPictureType
import rs.fensaria.highlanders_app.utility.cache.isVideoType
import rs.fensaria.highlanders_app.utility.image.ImageLoader
import java.util.concurrent.LinkedBlockingQueue

class DownloadReceiver() : BroadcastReceiver() {
    var audioVideoCache: AudioVideoCache? = null
    var picturesCache: PicturesCache? = null

    override fun onReceive(context: Context, intent: Intent) {
        try {
            // A missing extra gives id 0, which is treated like any other id and ignored unless 0
            // is in pendingIds.
            val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
            val query = DownloadManager.Query()
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // Only downloads asked for by the caches are handled, each once (the receiver is
            // registered by both caches).
            if (!pendingIds.remove(downloadId)) return
            query.setFilterById(downloadId)
            val cursor = downloadManager.query(query)
            // it shouldn't be more than 1...
            cursor.moveToFirst()
            // Every row of the filtered cursor is checked, and rows whose status is not
            // STATUS_SUCCESSFUL are skipped; their id has already been removed from pendingIds, so
            // a failed download is not looked at again.
            while (!cursor.isAfterLast) {
                val columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(columnIndex)) {
                    val uriString =
                        cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                    val mediaType =
                        cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE))
                    val totalSize =
                        cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    // Pictures go to picturesCache, audio and video to audioVideoCache; each branch
                    // runs only when its cache has been set.
                    if (null != picturesCache && mediaType.isPictureType()) {
                        this.picturesCache?.addToMemoryCache(uriString, totalSize.toLong())
                    } else if (audioVideoCache != null && (mediaType.isAudioType() || mediaType.isVideoType())
                    ) {
                        this.audioVideoCache?.addToMemoryCache(uriString, totalSize.toLong())
                    }
                    // The file name taken from the local URI is removed from pendingFiles for
                    // every successful row, whether or not a cache took the media type.
                    val fileName = ImageLoader.getFileName(uriString)

                    if (!fileName.isNullOrBlank()) {
                        pendingFiles.remove(fileName)
                    }
                    Logger.log(TAG, "Download SUCCESS: $uriString")
                }
                cursor.moveToNext()
            }
            cursor.close()
        } catch (e: InterruptedException) {
            Logger.error(TAG, e.toString())
        }

    }

    companion object {
        private var instance: DownloadReceiver? = null
        private val TAG = DownloadReceiver::class.java.canonicalName

        /**
         * Both collections are returned by the getters below, and onReceive only ever removes from
         * them.
         */
        private var pendingIds = LinkedBlockingQueue<Long>()
        private var pendingFiles = mutableSetOf<String>()

        /**
         * Creates the receiver on the first call and returns that same object on later calls.
         */
        fun getInstance(): DownloadReceiver {
            if (instance == null) {
                instance = DownloadReceiver()
            }
            return instance as DownloadReceiver
        }

        fun getPendingIds(): LinkedBlockingQueue<Long>? {
            return pendingIds
        }

        fun getPendingFiles(): MutableSet<String> {
            return pendingFiles
        }
    }
}
