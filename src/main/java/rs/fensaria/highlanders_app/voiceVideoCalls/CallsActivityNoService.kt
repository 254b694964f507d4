package rs.fensaria.highlanders_app.voiceVideoCalls

import androidx.appcompat.app.AppCompatActivity

/**
 * The calls screen. Only its log tag is used so far (by [KeyguardDismissHandler]).
 */
class CallsActivityNoService : AppCompatActivity() {

    companion object {
        /**
         * This is the simple class name, "CallsActivityNoService".
         */
        val logTag: String = CallsActivityNoService::class.java.simpleName
    }
}
