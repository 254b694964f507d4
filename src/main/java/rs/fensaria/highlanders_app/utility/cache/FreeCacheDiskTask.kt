/*
 * Frees cache disk space in the background by reading CacheObject records from Realm oldest first.
 * Inside one transaction, each record's same-named file is deleted along with the record, and
 * sizes are added up until the total passes the requested amount. Errors are logged and any opened
 * Realm is closed.
 */
package rs.fensaria.highlanders_app.utility.cache

import android.os.AsyncTask
import io.realm.Realm
import io.realm.Sort
import io.realm.kotlin.deleteFromRealm
import rs.fensaria.highlanders_app.utility.Logger
import rs.fensaria.highlanders_app.utility.realm.RealmUtils
import java.io.File

/**
 * Deletes cached files in [dir], oldest first, stopping once the released size exceeds the requested size.
 */
class FreeCacheDiskTask(private val dir: File?) : AsyncTask<Int, Void, Void>() {

    override fun doInBackground(vararg params: Int?): Void? {
        // Only the first argument is read; null becomes 0, which skips all work.
        val size = params[0] ?: 0

        if (size > 0 && dir != null && dir.isDirectory) {
            var realm: Realm? = null
            try {
                realm = RealmUtils.getRealmInstance()

                val objectsToDelete = RealmUtils.readSorted(realm, CacheObject::class.java,
                        "creationDate", Sort.ASCENDING)

                var releaseSize: Long = 0

                realm!!.executeTransaction {
                    for (obj in objectsToDelete) {
                        // With a target of 100 and entries of size 60, deletion stops after two
                        // entries, at 120; a total of exactly 100 keeps going.
                        if (size < releaseSize) {
                            break
                        }

                        val files = dir.listFiles()
                        val matchedFiles = files.filter {
                            it.name == obj.getId()
                        }
                        if (matchedFiles.size == 1) {
                            val delete = matchedFiles[0]
                            // The size is counted and the record removed only when the file was
                            // actually deleted.
                            if (delete.delete()) {
                                releaseSize += obj.getSize()
                                obj.deleteFromRealm()
                            }
                        }
                    }
                }

            } catch (e: Exception) {
                Logger.error("FreeCacheDiskTask", e.message, e)
            } finally {
                RealmUtils.closeRealm(realm)
            }
        }
        return null

    }
}
