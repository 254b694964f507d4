/*
 * Expands a sliding-up panel when message 0 arrives on the looper of the thread that created the
 * handler; other message codes change nothing.
 */
package rs.fensaria.highlanders_app.utility

import android.os.Handler
import android.os.Message
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import java.lang.ref.WeakReference

class SlidingPanelHandler(panel: SlidingUpPanelLayout): Handler() {

    /**
     * With a weak reference the panel can be collected; after that, messages are ignored.
     */
    private val sliderRef = WeakReference<SlidingUpPanelLayout?>(panel)

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            0 /* Expanded */ -> {
                sliderRef.get()?.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
            }
        }
        super.handleMessage(msg)
    }

    companion object

}
