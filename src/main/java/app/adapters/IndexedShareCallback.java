package app.adapters;

/**
 * Callback to be implemented by classes handling selection of an item in the list and who might
 * need to get the current user and a numeric index to communicate which index was selected.
 *
 */
public interface IndexedShareCallback extends ShareCallback {

    /**
     * Reports the index of the chosen item.
     */
    void onIndexSelected(int index);

}
