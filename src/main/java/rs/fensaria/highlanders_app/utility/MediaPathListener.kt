/*
 * Callback for a picked media path; MediaMenuClickListener passes only non-blank ones.
 */
package rs.fensaria.highlanders_app.utility

interface MediaPathListener {

    fun onMediaPathChosen(path: String)
}
