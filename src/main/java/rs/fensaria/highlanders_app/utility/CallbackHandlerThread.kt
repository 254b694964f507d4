/*
 * Runs a background looper whose handler passes each message to the given callback; getHandler
 * returns null until onLooperPrepared has run on the new thread.
 */
package rs.fensaria.highlanders_app.utility

import android.os.Handler
import android.os.HandlerThread

open class CallbackHandlerThread(name: String, private val callbackListener: Handler.Callback) : HandlerThread(name) {

    private var handler: Handler? = null

    override fun onLooperPrepared() {
        super.onLooperPrepared()
        handler = if (AppUtils.hasPie()) {
            Handler.createAsync(looper, callbackListener)
        } else {
            Handler(looper, callbackListener)
        }
    }

    fun stopThread() {
        // Message 0 is queued before quitSafely, so the callback still receives it before the
        // looper stops.
        handler?.sendEmptyMessage(0)
        quitSafely()
    }

    fun getHandler() = handler
}
