package rs.fensaria.highlanders_app.utility.image

import android.content.Context
import java.lang.ref.WeakReference

/**
 * A helper of a screen: it holds the screen's context weakly and follows its onResume/onStop.
 */
abstract class BaseHelper(context: Context) {

    /**
     * Held weakly so a closed screen is not kept in memory; get() may return null.
     */
    private val contextRef = WeakReference<Context?>(context)

    fun getContextRef(): WeakReference<Context?> = contextRef

    open fun onResume() {}

    open fun onStop() {}
}
