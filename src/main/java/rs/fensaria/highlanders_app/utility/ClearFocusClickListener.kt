/*
 * Any click on the attached view clears focus from the victim view.
 */
package rs.fensaria.highlanders_app.utility

import android.view.View

open class ClearFocusClickListener(private val victim: View) : View.OnClickListener {

    override fun onClick(view: View?) {
        victim.clearFocus()
    }
}
