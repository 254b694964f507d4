/*
 * Calls onLoadMore as a RecyclerView is scrolled toward the end of its loaded items, or toward the
 * top for CHAT lists. The mLoading flag and the mPreviousTotal count gate these calls. A request
 * sets mLoading, and it clears only after a scroll in the load direction sees more items than
 * mPreviousTotal. canFetch lets callers stop fetching; left null, only totals that are multiples
 * of 20 count as a full page.
 */
package rs.fensaria.highlanders_app.utility

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class LoadMoreScrollListener @JvmOverloads constructor(private val type: Type = Type.GENERAL,
                                      private val orientation: Orientation = Orientation.VERTICAL)
    : RecyclerView.OnScrollListener() {

    companion object {
        private val TAG = LoadMoreScrollListener::class.simpleName
    }

    enum class Type {
        MAIN_FEED, GENERAL, CHAT
    }

    enum class Orientation {
        VERTICAL, HORIZONTAL
    }

    /**
     * Only MAIN_FEED and CHAT start with true; GENERAL starts null, which turns on the page-of-20
     * checks below.
     */
    var canFetch: Boolean? = if (type == Type.MAIN_FEED || type == Type.CHAT) true else null

    /**
     * Store the threshold of loaded items before you load more
     */
    private var mPreviousTotal = 0
    /**
     * If the dataset is loading
     */
    private var mLoading = true

    abstract fun onLoadMore()

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        val delta = if (orientation == Orientation.HORIZONTAL) dx else dy
        val visibleItemCount = recyclerView.childCount
        val totalItemCount = recyclerView.layoutManager!!.itemCount
        val lastVisibleItem =
            (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()

        val canLoadMore = if (type == Type.CHAT) delta < 0 else delta > 0
        // For example, with 40 items, 8 visible and the last visible at 30, 40 - 8 = 32 <= 35, so
        // the list counts as near its end.
        val isNearEndOfLoadedMessage = if (type == Type.CHAT) lastVisibleItem <= 5 else totalItemCount - visibleItemCount <= lastVisibleItem + 5

        if (canLoadMore) {
            // A shrunk chat list resets the baseline, and an emptied one re-arms mLoading so the
            // next items count as loaded.
            if (type == Type.CHAT && totalItemCount < mPreviousTotal) {
                mPreviousTotal = totalItemCount
                if (totalItemCount == 0) {
                    mLoading = true
                }
            }

            val loadedMore =
                if (canFetch == null) totalItemCount % 20 == 0 && totalItemCount > mPreviousTotal else totalItemCount > mPreviousTotal

            if (mLoading && loadedMore) {
                Logger.log(TAG, "Loading More\twith elements: $totalItemCount and $mPreviousTotal")

                mLoading = false
                mPreviousTotal = totalItemCount
            }
        }

        // without an explicit canFetch, only a full page of 20 items allows another fetch
        val fetch = canFetch ?: ((totalItemCount % 20) == 0)
        if (!mLoading && fetch && isNearEndOfLoadedMessage) {
            Logger.log(TAG, "Loading More\twith elements: $totalItemCount and dy: $delta and canFetch = $canFetch")
            mLoading = true
            onLoadMore()
        }
    }
}
