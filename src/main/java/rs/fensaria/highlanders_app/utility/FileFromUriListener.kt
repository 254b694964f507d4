/*
 * Callbacks that FileFromUriTask uses to show progress and errors, get a ContentResolver and temp
 * directory, report the display name, and deliver the result.
 */
package rs.fensaria.highlanders_app.utility

import android.content.ContentResolver
import androidx.annotation.StringRes
import java.io.File

interface FileFromUriListener {
    fun showMessage(@StringRes messageId: Int, forceShow: Boolean)
    fun onFileReady(result: Pair<File?, Int>)
    fun getContentResolver(): ContentResolver?
    fun getTempDirectory(): File
    fun setDisplayName(displayName: String?)
    fun onFileError(message: String? = null, forceShow: Boolean = false)
}
