/*
 * Declares two callbacks for list rows, keyed by adapter position: one for selecting a row and one
 * for acting on a row, which also receives its RecyclerView.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.wishes;

import androidx.recyclerview.widget.RecyclerView;

public interface RecyclerActionListener {
    void onPositionSelected(int position);
    void onPositionAction(int position, RecyclerView recycler);
}
