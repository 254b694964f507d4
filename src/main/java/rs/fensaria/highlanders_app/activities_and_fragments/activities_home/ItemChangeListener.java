/*
 * Callback contract through which list items report a result along with an add flag, and their own
 * removal or addition, each by identifier.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home;

public interface ItemChangeListener {
    void onResultReady(String identifier, boolean add);

    void onItemRemoved(String identifier);

    void onItemAdded(String identifier);
}
