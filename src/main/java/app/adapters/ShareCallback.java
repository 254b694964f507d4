package app.adapters;

import android.view.View;

import rs.fensaria.highlanders_app.models.HLUser;

/**
 * Callback to be implemented by classes handling selection of an item in the list and who might
 * need to get the current user.
 *
 */
public interface ShareCallback {

    /**
     * Called when an item is chosen.
     */
    void onSelected(Object item);
    void onSelectedWithView(Object item, View itemView);

    /**
     * Gives the user tied to the selection.
     */
    HLUser getCurrentUser();

}
