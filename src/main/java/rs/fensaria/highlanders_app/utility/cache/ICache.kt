package rs.fensaria.highlanders_app.utility.cache

import android.net.Uri
import rs.fensaria.highlanders_app.utility.image.MediaType
import java.io.File

/**
 * A media cache: files kept on disk, found quickly through an in-memory map of their Uris.
 */
interface ICache {

    /**
     * The flag comes first, then the file; the File is nullable.
     */
    fun isFileOnDisk(name: String?, typeEnum: MediaType): Pair<Boolean, File?>

    /**
     * The cached media (a Uri or File), or null while it is not cached yet; a miss starts its
     * download.
     */
    fun getMedia(url: String?, typeEnum: MediaType): Any?

    fun flushCache()

    fun addToMemoryCache(path: String?, size: Long?): Uri?

    /**
     * Whether adding a file of fileSize bytes needs space freed, how many bytes, and in which
     * directory.
     */
    fun mustFreeUpSpace(fileSize: Int, typeEnum: MediaType): Triple<Boolean, Int?, File?>

    fun getTag(): String?
}
