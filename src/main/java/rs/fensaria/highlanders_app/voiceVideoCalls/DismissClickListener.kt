/*
 * Closes the clicked dialog; the button identifier is not used.
 */
package rs.fensaria.highlanders_app.voiceVideoCalls

import android.content.DialogInterface

object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
