/*
 * Keyguard dismiss callback that only logs, under the calls activity's log tag, when the lock
 * screen is successfully dismissed.
 */
package rs.fensaria.highlanders_app.voiceVideoCalls

import android.app.KeyguardManager
import rs.fensaria.highlanders_app.utility.Logger

class KeyguardDismissHandler internal constructor() : KeyguardManager.KeyguardDismissCallback() {
    override fun onDismissSucceeded() {
        super.onDismissSucceeded()
        Logger.log(CallsActivityNoService.logTag, "Lock dismissed")
    }
}
