/*
 * Copies the content behind a Uri into a temporary file off the main thread, after checking its
 * MIME type against one of two allow-lists chosen by forClaim. onPreExecute shows a processing
 * message. doInBackground opens the stream through the listener's ContentResolver, reports the
 * display name, checks the type and copies the bytes into the listener's temp directory.
 * onPostExecute passes the result to onFileReady; it pairs the file or null with a string resource
 * id for the error, or 0.
 */
package rs.fensaria.highlanders_app.utility

import android.net.Uri
import android.os.AsyncTask
import android.provider.OpenableColumns
import rs.fensaria.highlanders_app.utility.image.ImageLoader
import us.highlanders.app.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * When forClaim is true, documents plus JPEG and PNG images are allowed; when it is false,
 * documents plus spreadsheets and presentations are allowed.
 */
class FileFromUriTask(private val listener: FileFromUriListener?, private val forClaim: Boolean) :
    AsyncTask<Uri, Void, Pair<File?, Int>>() {

    /**
     * Set from the MIME type in doInBackground and used as the temp file suffix.
     */
    private var extension: String? = null

    override fun onPreExecute() {
        super.onPreExecute()
        listener?.showMessage(R.string.processing_file, true)
    }

    override fun doInBackground(vararg params: Uri?): Pair<File?, Int> {
        // Only the first Uri is used, and any further arguments are ignored.
        val uri = params[0] ?: return Pair(null, 0)
        val inputStream: InputStream?
        var outputStream: OutputStream? = null
        inputStream = listener?.getContentResolver()?.openInputStream(uri)
        val type = listener?.getContentResolver()?.getType(uri)
        // A missing stream or MIME type yields (null, 0) with no onFileError; an opened stream is
        // closed.
        if (inputStream == null || type.isNullOrBlank()) {
            inputStream?.close()
            return Pair(null, 0)
        }
        // Runs before the type checks, so the listener gets a display name even for a file that is
        // then rejected.
        queryDisplayName(uri)
        extension = ImageLoader.getFileExtension(type, true)
        if (extension.isValid().not()) {
            listener?.onFileError(null, false)
            inputStream.close()
            return Pair(null, R.string.error_processing_file)
        }
        // Example: with forClaim false, "image/png" is not in the second list and returns
        // error_chat_files_allowed_extensions; with forClaim true, "application/vnd.ms-excel"
        // returns error_claim_files_allowed_extensions. Each rejection also calls onFileError on
        // the background thread.
        if (forClaim && type !in listOf(
                "application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/pdf",
                "image/jpeg",
                "image/png"
            )
        ) {
            listener?.onFileError(null, false)
            inputStream.close()
            return Pair(null, R.string.error_claim_files_allowed_extensions)
        } else if (forClaim.not() && type !in listOf(
                "application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/pdf",
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "application/vnd.ms-powerpoint",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation"
            )
        ) {
            listener?.onFileError(null, false)
            inputStream.close()
            return Pair(null, R.string.error_chat_files_allowed_extensions)
        }
        try {
            var file: File? = null
            try {
                val tempDir = listener?.getTempDirectory()
                // If the temp directory is missing or is not a directory, file stays null and the
                // method later returns (null, 0) without reporting an error.
                file = if (tempDir?.exists() == true && tempDir.isDirectory) File.createTempFile(
                    "tmp",
                    ".$extension", tempDir
                )
                else
                    null
            } catch (e: IOException) {
                Logger.error(TAG, e.message, e)
                // This return still runs the outer finally, so the input stream is closed.
                return Pair(null, R.string.error_processing_file)
            }
            try {
                if (file != null && file.exists()) {
                    outputStream = FileOutputStream(file)

                    val buffer = ByteArray(1024) // or other buffer size
                    var read: Int = inputStream.read(buffer)
                    // read returns -1 at the end of the stream, and each pass writes only the
                    // bytes just read.
                    while (read != -1) {
                        outputStream.write(buffer, 0, read)
                        read = inputStream.read(buffer)
                    }
                    Logger.log(TAG, "File processed from Uri: DONE")
                }
                return Pair(file, 0)
            } catch (e: IOException) {
                e.printStackTrace()
                listener?.onFileError(null, false)
                return Pair(null, 0)
            }
        } finally {
            // Both streams are closed here on every exit from the outer try, including the early
            // returns in the catch blocks.
            try {
                inputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
                listener?.onFileError(null, false)
            }
            try {
                outputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    override fun onPostExecute(result: Pair<File?, Int>) {
        super.onPostExecute(result)
        // Runs on the main thread, and every result reaches onFileReady, whether it succeeded or
        // failed.
        listener?.onFileReady(result)
    }

    /**
     * Reads DISPLAY_NAME from the first row of the content query and passes it to setDisplayName;
     * nothing is passed when the query returns no cursor or no rows.
     */
    private fun queryDisplayName(uri: Uri) {
        val resolver = listener?.getContentResolver()
        val cursor = resolver?.query(uri, null, null, null, null, null)
        try {
            if (cursor != null && cursor.moveToFirst()) {
                var displayName =
                    cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                Logger.error(TAG, "Display Name: $displayName")
                if (displayName.isNullOrBlank()) {
                    // Without a name, "unknown" takes the extension of the content's MIME type.
                    displayName = "unknown.${ImageLoader.getFileExtension(resolver?.getType(uri), true)}"
                }
                listener?.setDisplayName(displayName)
            }
        } finally {
            cursor?.close()
        }
    }

    companion object {
        private val TAG = FileFromUriTask::class.simpleName
    }
}
