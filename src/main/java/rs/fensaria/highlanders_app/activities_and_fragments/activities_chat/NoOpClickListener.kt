/*
 * A shared click listener that swallows clicks and does nothing with them.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_chat

import android.view.View

object NoOpClickListener : View.OnClickListener {

    override fun onClick(view: View?) {
        //do nothing
    }
}
