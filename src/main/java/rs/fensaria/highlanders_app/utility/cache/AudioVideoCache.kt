package rs.fensaria.highlanders_app.utility.cache

import android.app.DownloadManager
import android.content.Context
import android.content.IntentFilter
import android.net.Uri
import java.io.File
import java.io.FilenameFilter
import rs.fensaria.highlanders_app.base.BaseSingletonWithArgument
import rs.fensaria.highlanders_app.utility.DownloadReceiver
import rs.fensaria.highlanders_app.utility.image.MediaType
import rs.fensaria.highlanders_app.utility.image.ImageLoader

class AudioVideoCache private constructor(private val context: Context) : ICache {

    companion object : BaseSingletonWithArgument<AudioVideoCache, Context>(::AudioVideoCache) {

        val LOG_TAG = AudioVideoCache::class.simpleName
    }

    private val audioVideoMap = mutableMapOf<String, Uri>()

    /**
     * Registering on the application context keeps the receiver alive beyond any single caller's
     * context.
     */
    init {
        val receiver = DownloadReceiver.getInstance()
        context.applicationContext.registerReceiver(
            receiver, IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE
            )
        )
        receiver.audioVideoCache = this
    }

    private class MediaTypeDirFilter(private val mediaType: MediaType) : FilenameFilter {
        override fun accept(dir: File?, name: String?): Boolean {
            // Only AUDIO and VIDEO map to a directory; other types match no name and so find
            // nothing.
            return name == when (mediaType) {
                MediaType.AUDIO -> "hl-audio"
                MediaType.VIDEO -> "hl-videos"
                else -> null
            }
        }
    }

    private class FileNameEqualsFilter(private val fileName: String?) : FilenameFilter {

        override fun accept(dir: File?, name: String?): Boolean {
            return name == fileName
        }
    }

    /**
     * Searches for a file by name in storage.
     *
     * @param name the name by which the file is stored
     * @return whether the file exists, together with the file if so
     */
    override fun isFileOnDisk(name: String?, typeEnum: MediaType): Pair<Boolean, File?> {
        val cacheMedia = context.getExternalFilesDir("hl-cache") // get root directory
        if (cacheMedia != null && cacheMedia.exists() && cacheMedia.isDirectory) {
            // media type directory for video vs audios. NOT NEED TO CHECK FOR IMAGES
            val mediaDirs = cacheMedia.listFiles(MediaTypeDirFilter(typeEnum))
            // Exactly one matching directory and one matching file are required; zero or
            // duplicates report not on disk.
            if (mediaDirs.size == 1) {
                val files = mediaDirs[0].listFiles(FileNameEqualsFilter(name))
                if (files.size == 1) {
                    return Pair(true, files[0])
                }
            }
        }

        return Pair(false, null)
    }

    override fun getMedia(url: String?, typeEnum: MediaType): Any? {
        if (url.isNullOrBlank()) {
            return null
        }

        val name = ImageLoader.getFileName(url)
        val result = isFileOnDisk(name, typeEnum)

        var media: Any? = null

        // The in-memory map is checked first; a disk hit is then added to it, and a miss starts a
        // download and returns null.
        if (audioVideoMap[name] != null) {
            media = audioVideoMap[name]
        } else if (result.first) {
            if (!result.second?.path.isNullOrBlank()) {
                // let runs even when length() is null, passing null so no cache object is stored.
                media = result.second?.length().let { addToMemoryCache(result.second?.path, it) }
            }
        } else {
            cacheMedia(context, url, name, typeEnum, this)
        }

        return media
    }

    override fun flushCache() {
        audioVideoMap.clear()
    }

    /**
     * Stores the location of the cached file in memory
     *
     * @param path the media path in storage
     * @param size the file size in bytes
     *
     * @return the Uri of the cached file
     */
    override fun addToMemoryCache(path: String?, size: Long?): Uri? {
        // The key is the file name, the path after its last slash, e.g. "a/b.mp4" gives "b.mp4";
        // a path without a slash keeps its full text.
        val cacheKey = path?.substring(path.lastIndexOf("/") + 1)
        if (!cacheKey.isNullOrBlank()) {
            val uri = Uri.parse(path)
            audioVideoMap[cacheKey] = uri

            if (size != null) {
                StoreCacheObjectTask().execute(CacheObject(cacheKey, System.currentTimeMillis(), size))
            }

            return uri
        }

        return null
    }

    override fun mustFreeUpSpace(fileSize: Int, typeEnum: MediaType): Triple<Boolean, Int?, File?> {
        if (typeEnum == MediaType.VIDEO) {
            val cacheVideo = context.getExternalFilesDir("hl-cache/hl-videos")
            val videoDirSize = getDirectorySize(cacheVideo)

            if (videoDirSize != null) {
                // The first value is true once the video directory plus the new file goes over
                // 500000000 bytes; the second is the amount over that limit, negative when below.
                val newDirSize = videoDirSize + fileSize
                return Triple(
                    newDirSize > 500000000,
                    newDirSize - 500000000,
                    cacheVideo
                )
            }
        }

        // Non-video types and an unmeasurable directory report no need to free space.
        return Triple(false, null, null)
    }

    override fun getTag() = LOG_TAG
}
