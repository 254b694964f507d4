package rs.fensaria.highlanders_app.models;

/**
 * Hearts one user gave to a post.
 */
public class InteractionHeart extends InteractionPost {

    /**
     * How many hearts this author gave, not one heart per entry.
     */
    private int count;

    public int getCount() {
        return count;
    }
}
