/*
 * Handles taps on a media picker popup menu. The gallery item starts ImageLoader's gallery
 * selection for the given type and fragment, while the take-picture item passes the path returned
 * by pickMedia straight to mListener.onMediaPathChosen.
 */
package rs.fensaria.highlanders_app.utility

import android.view.MenuItem
import android.widget.PopupMenu
import androidx.fragment.app.Fragment
import rs.fensaria.highlanders_app.base.BaseActivity
import rs.fensaria.highlanders_app.utility.image.ImageLoader
import rs.fensaria.highlanders_app.utility.image.MediaType
import us.highlanders.app.R

class PickerMenuListener(
    private val activity: BaseActivity,
    private val type: MediaType,
    private val fragment: Fragment?,
    private val mListener: MediaPathListener
) :
    PopupMenu.OnMenuItemClickListener {

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.pick_from_gallery -> ImageLoader.selectMediaFromGallery(activity, type, fragment)
            R.id.take_picture -> mListener.onMediaPathChosen(
                ImageLoader.pickMedia(
                    activity,
                    type,
                    fragment
                )
            )
        }
        // True is returned for every item, so the click counts as handled even for ids that match
        // neither branch.
        return true
    }
}
