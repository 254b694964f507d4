package rs.fensaria.highlanders_app.utility.cache

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import rs.fensaria.highlanders_app.utility.DownloadReceiver
import rs.fensaria.highlanders_app.utility.image.MediaType
import java.io.File

/**
 * Downloads the media at [url] into the cache directory of its type under [name]; the
 * DownloadReceiver hands the finished file to the cache. A cache directory over its limit first
 * has its oldest files deleted.
 */
fun cacheMedia(context: Context, url: String, name: String?, typeEnum: MediaType, cache: ICache) {
    // A file already being downloaded is not asked for again.
    if (name.isNullOrBlank() || !DownloadReceiver.getPendingFiles().add(name)) return

    // Size 0 asks whether the directory is already over its limit; freeing is started before the
    // download is queued.
    val (mustFree, sizeToFree, fullDir) = cache.mustFreeUpSpace(0, typeEnum)
    if (mustFree && sizeToFree != null) {
        FreeCacheDiskTask(fullDir).execute(sizeToFree)
    }

    // Any type but AUDIO and VIDEO goes to the picture directory.
    val dir = when (typeEnum) {
        MediaType.AUDIO -> "hl-cache/hl-audio"
        MediaType.VIDEO -> "hl-cache/hl-videos"
        else -> "hl-cache/hl-pictures"
    }
    val request = DownloadManager.Request(Uri.parse(url))
        .setDestinationInExternalFilesDir(context, dir, name)

    val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    DownloadReceiver.getPendingIds()?.add(downloadManager.enqueue(request))
}

/**
 * The size in bytes of the files in [dir] and its sub-directories; null for no directory.
 */
fun getDirectorySize(dir: File?): Int? {
    if (dir == null || !dir.isDirectory) return null
    // Counts files in every sub-directory; the Long sum is narrowed to Int, whose limit is
    // 2,147,483,647 bytes.
    return dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }.toInt()
}
