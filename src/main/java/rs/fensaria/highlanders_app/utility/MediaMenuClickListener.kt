/*
 * Handles the popup menu's take-picture and record-video items by asking ImageLoader.pickMedia for
 * a photo or video, passing the fragment when one is given. A non-blank returned path goes to the
 * MediaPathListener; other items, or a null or blank path, reach no listener. The click is always
 * reported as handled.
 */
package rs.fensaria.highlanders_app.utility

import android.view.MenuItem
import android.widget.PopupMenu
import androidx.fragment.app.Fragment
import rs.fensaria.highlanders_app.base.BaseActivity
import rs.fensaria.highlanders_app.utility.image.MediaType
import rs.fensaria.highlanders_app.utility.image.ImageLoader
import us.highlanders.app.R

class MediaMenuClickListener(
    private val activity: BaseActivity,
    private val fragment: Fragment?,
    private val mListener: MediaPathListener
) : PopupMenu.OnMenuItemClickListener {

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        var uri: String? = null

        when (menuItem.itemId) {
            R.id.take_picture -> uri = ImageLoader.pickMedia(
                activity,
                MediaType.PHOTO,
                fragment
            )
            R.id.record_video -> uri = ImageLoader.pickMedia(
                activity,
                MediaType.VIDEO,
                fragment
            )
        }

        if (!uri.isNullOrBlank()) {
            mListener.onMediaPathChosen(uri)
        }

        return true
    }
}
