package rs.fensaria.highlanders_app.base;

/**
 * Marks an activity that hosts the chat pages and takes their interactions.
 */
public interface BasicInteractionListener {
}
