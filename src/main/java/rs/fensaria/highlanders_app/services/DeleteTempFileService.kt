package rs.fensaria.highlanders_app.services

import android.app.IntentService
import android.content.Context
import android.content.Intent

/**
 * Deletes the temporary files ("tmp..." in the cache folder) made from the files picked for the
 * chat.
 */
class DeleteTempFileService : IntentService(DeleteTempFileService::class.simpleName) {

    companion object {
        @JvmStatic
        fun deleteTempFiles(context: Context) {
            // The deletion runs on the IntentService worker thread, off the caller's thread.
            context.startService(Intent(context, DeleteTempFileService::class.java))
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        // listFiles gives null when the cache folder cannot be read, hence the safe call. Failed
        // deletes are ignored.
        cacheDir.listFiles { file -> file.name.startsWith("tmp") }?.forEach { it.delete() }
    }
}
