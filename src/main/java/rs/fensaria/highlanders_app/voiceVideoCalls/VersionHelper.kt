/*
 * Reports whether the device's API level is at least the given one.
 */
package rs.fensaria.highlanders_app.voiceVideoCalls

import android.os.Build

object VersionHelper {
    fun isAtLeastSdk(sdk: Int) = Build.VERSION.SDK_INT >= sdk
}
