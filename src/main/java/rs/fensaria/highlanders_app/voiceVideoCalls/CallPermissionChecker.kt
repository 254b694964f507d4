package rs.fensaria.highlanders_app.voiceVideoCalls

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import rs.fensaria.highlanders_app.voiceVideoCalls.tmp.CallType

/** Permission checker for communication calls. */
internal object CallPermissionChecker {
    /**
     * Test if all permissions required for the call are granted.
     *
     * @param context Android context.
     * @param callType Type of the call.
     * @return True if all permissions required are already granted.
     */
    fun hasCallPermissions(context: Context, callType: CallType): Boolean {
        // Stays true below Android M, where permissions are granted at install time and no runtime
        // check is needed.
        var hasPermission = true
        if (VersionHelper.isAtLeastSdk(Build.VERSION_CODES.M)) {
            val permissionCamera =
                    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
            val permissionMic =
                    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            // A video call needs both camera and microphone; any other call type needs only the
            // microphone.
            hasPermission = if (callType == CallType.VIDEO) {
                permissionCamera == PackageManager.PERMISSION_GRANTED &&
                        permissionMic == PackageManager.PERMISSION_GRANTED
            } else {
                permissionMic == PackageManager.PERMISSION_GRANTED
            }
        }
        return hasPermission
    }

    /**
     * Test if the permission required to read the phone state is granted.
     *
     * @param context Android context.
     * @return True if required permission is granted.
     */
    fun hasPhoneStatePermission(context: Context): Boolean {
        // Short-circuits to true below Android M, so the runtime check runs only from M upward.
        return !VersionHelper.isAtLeastSdk(Build.VERSION_CODES.M) ||
                    ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.READ_PHONE_STATE
                    ) ==
                            PackageManager.PERMISSION_GRANTED
    }
}
