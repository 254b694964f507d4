package rs.fensaria.highlanders_app.utility.image

/**
 * Receives an index
 */
interface IndexListener {
    /**
     * Receives one index; the shown code sets no range or meaning for it.
     */
    fun onIndex(index: Int)
}
