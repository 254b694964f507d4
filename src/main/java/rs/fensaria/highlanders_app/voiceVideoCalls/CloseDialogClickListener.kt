/*
 * Dismisses the dialog whose button was clicked, ignoring which button it was.
 */
package rs.fensaria.highlanders_app.voiceVideoCalls

import android.content.DialogInterface

object CloseDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
