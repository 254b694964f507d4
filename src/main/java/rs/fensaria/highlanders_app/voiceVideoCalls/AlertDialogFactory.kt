/*
 * Builds a non-cancelable AlertDialog with positive and negative buttons, an optional icon, and
 * either custom views or a text message as its body.
 */
package rs.fensaria.highlanders_app.voiceVideoCalls

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog

object AlertDialogFactory {
    fun createAlertDialog(
        context: Context,
        title: String,
        message: String?,
        @DrawableRes iconRes: Int = 0,
        positiveString: String,
        negativeString: String,
        positiveClick: DialogInterface.OnClickListener,
        negativeClick: DialogInterface.OnClickListener,
        vararg views: View,
    ): AlertDialog {
        val builder = AlertDialog.Builder(context)
        // An iconRes of 0 leaves the dialog without an icon.
        if (iconRes != 0) builder.setIcon(iconRes)
        builder.setTitle(title)
        builder.setPositiveButton(positiveString, positiveClick)
        builder.setNegativeButton(negativeString, negativeClick)
        // Back presses and outside taps are ignored, so only the two buttons respond.
        builder.setCancelable(false)
        // When any views are given the message is skipped; a null or blank message adds no text.
        if (views.isNotEmpty()) for (view in views) builder.setView(view)
        else if (!message.isNullOrBlank()) builder.setMessage(message)
        return builder.create()
    }
}
