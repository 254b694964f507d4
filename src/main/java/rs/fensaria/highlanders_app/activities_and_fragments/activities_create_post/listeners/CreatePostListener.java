package rs.fensaria.highlanders_app.activities_and_fragments.activities_create_post.listeners;

/**
 * Tells the tag lists of a post being created which tags are selected.
 */
public interface CreatePostListener {

    /**
     * @param id             of the user or interest of a tag row
     * @param initiativeMode whether the post is an initiative
     * @return {Boolean selected, Integer overlay drawable or null}, or null for an unselected row
     */
    Object[] getSelectionState(String id, boolean initiativeMode);
}
