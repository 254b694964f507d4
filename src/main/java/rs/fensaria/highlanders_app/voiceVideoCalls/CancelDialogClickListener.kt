/*
 * Click listener that just dismisses its dialog, whichever button was pressed.
 */
package rs.fensaria.highlanders_app.voiceVideoCalls

import android.content.DialogInterface

object CancelDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
