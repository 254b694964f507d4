package rs.fensaria.highlanders_app.utility.image

/**
 * Decides whether an index is accepted
 */
interface IndexFilter {
    /**
     * Returns true when the given index should be kept.
     */
    fun accept(index: Int): Boolean
}
