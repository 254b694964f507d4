package rs.fensaria.highlanders_app.utility.cache

import android.app.DownloadManager
import android.content.Context
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.net.Uri
import rs.fensaria.highlanders_app.base.BaseSingletonWithArgument
import rs.fensaria.highlanders_app.utility.DownloadReceiver
import rs.fensaria.highlanders_app.utility.image.MediaType
import rs.fensaria.highlanders_app.utility.image.ImageLoader
import java.io.File

/**
 * Class for cache management of pictures
 */
class PicturesCache private constructor(private val context: Context) : ICache {

    // map of drawables, created but never read
    private val picturesMap: MutableMap<String, Drawable> = mutableMapOf()

    // map in memory that ensures that an already present file Uri can be quickly retrieved
    private val picturesMapUri: MutableMap<String, Uri> = mutableMapOf()

    init {
        // register the download receiver and link it to this cache
        val downloadReceiver = DownloadReceiver.getInstance()

        // Registered on the application context so the receiver is not tied to the lifetime of the
        // context passed in; this runs once, when the singleton is first created.
        context.applicationContext.registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))

        // The receiver gets a reference back to this cache so that finished downloads can be
        // handed to it.
        downloadReceiver.picturesCache = this
    }

    /**
     * Check if a file is present on disk by its name
     * and retrieve the file itself
     */
    override fun isFileOnDisk(name: String?, typeEnum: MediaType): Pair<Boolean, File?> {
        val fileList: Array<out File?>?

        val fileDir = context.getExternalFilesDir("hl-cache/hl-pictures")

        // A missing directory, or a path that is not a directory, falls through and reports the
        // file as absent.
        if (fileDir?.exists() == true && fileDir.isDirectory) {
            // Matches the exact file name only; a null name matches no file.
            fileList = fileDir.listFiles { path, fName ->
                fName == name
            }

            // only one file should be listed in this directory,
            // if there are more returns false
            if (fileList.size == 1) {
                // The single match is returned together with true.
                fileList.isNotEmpty().let { return Pair(true, fileList[0]) }
            }
        }

        return Pair(first = false, second = null)
    }

    /**
     * Retrieve a media from cache using its url
     * This method checks both the memory and disk to retrieve
     * the media to load.
     * If a file is not found neither in the memory map or on disk
     * the media is downloaded and stored in cache and null is returned
     */
    override fun getMedia(url: String?, typeEnum: MediaType): Any? {
        // url passed as null or blank returns without appending anything to the map
        if(url.isNullOrBlank())
            return null

        val fileName = ImageLoader.getFileName(url)
        val checkIfOnDisk = isFileOnDisk(fileName, typeEnum)

        /*
		if check on map contains the filename return the corresponding Uri from the map
		else if the file is present on disk
			cache it in memory
			return the file

        cache it on disk
        return null
         */
        return when {
            // The in-memory Uri wins over the disk check, so a hit here never touches the file
            // found on disk.
            picturesMapUri[fileName] != null -> picturesMapUri[fileName]
            checkIfOnDisk.first -> {
                // Storing the path makes the next request for the same name a memory hit, and the
                // file length is persisted as a cache object.
                addToMemoryCache(checkIfOnDisk.second?.path, checkIfOnDisk.second?.length())
                checkIfOnDisk.second
            }
            else -> {
                // The download runs in the background, so this call returns null and the caller
                // has to ask again once the file is stored.
                cacheMedia(context, url, fileName, typeEnum, this)
                null
            }
        }
    }

    /**
     * Adds to the map the fileName and the
     * file Uri (the path) from which retrieve the file itself.
     * If a size is given, the file is also stored as a cache object.
     * Returns null if no file name can be taken from the path.
     */
    override fun addToMemoryCache(path: String?, size: Long?): Uri? {
        // The name is the text after the last "/"; a path with no "/" is used whole, and a path
        // ending in "/" gives a blank name and returns null.
        val fileName = path?.run {
            this.substring(this.lastIndexOf("/") + 1)
        }

        return if(fileName.isNullOrBlank())
            null
        else {
            val uri = Uri.parse(path)

            picturesMapUri[fileName] = uri

            // With a null size only the memory map is updated and nothing is persisted.
            size?.run {
                StoreCacheObjectTask().execute(CacheObject(fileName, System.currentTimeMillis(), this))
            }

            uri
        }

    }

    override fun mustFreeUpSpace(fileSize: Int, typeEnum: MediaType): Triple<Boolean, Int?, File?> {
        val storageCacheDir = context.getExternalFilesDir("hl-cache/hl-pictures")
        val currentCacheSize = getDirectorySize(storageCacheDir)

        //pictures cache limit is 200000000 bytes
        return currentCacheSize?.run {
            // For example, 199,000,000 cached plus a 2,000,000 byte file gives 201,000,000, so
            // 1,000,000 bytes must be freed. The value is negative while under the limit.
            val newMediaSize: Int = (this+fileSize)

            val doWehaveToFreeUpSpace: Boolean =
                newMediaSize > 200000000
            val sizeToFree: Int =
                newMediaSize-200000000

            Triple(
                    first = doWehaveToFreeUpSpace,
                    second = sizeToFree,
                    third = storageCacheDir
            )
        } ?: Triple(
                first = false,
                second = null,
                third = null
        )
    }
    override fun getTag(): String? { return LOG_TAG }

    override fun flushCache() {
        // Only the memory map is cleared; files on disk and stored cache objects remain.
        picturesMapUri.clear()
    }

    /**
     * Singleton implementation
     */
    companion object: BaseSingletonWithArgument<PicturesCache, Context>(::PicturesCache) {
        val LOG_TAG = PicturesCache::class.simpleName
    }
}
