/*
 * Requests a shareable link for a post or chat message over the websocket and opens the URI that
 * comes back. initOps shows progress, builds the request from the provider's IDs and sends it
 * through SocketManager with this helper as listener. Replies arrive through a local broadcast
 * receiver that is registered in onResume and unregistered in onStop, and it forwards them to
 * handleMessage or handleError. Progress goes to the provider's view when one exists, otherwise to
 * the hosting BaseActivity.
 */
package rs.fensaria.highlanders_app.utility.image

import android.content.Context
import android.content.IntentFilter
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.json.JSONArray
import org.json.JSONException
import rs.fensaria.highlanders_app.base.BaseActivity
import rs.fensaria.highlanders_app.base.HLApp
import rs.fensaria.highlanders_app.utility.AppUtils
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener
import rs.fensaria.highlanders_app.websocket_connection.SocketManager
import us.highlanders.app.R

class ShareHelper(context: Context, private val provider: ShareableProvider?)
    : BaseHelper(context),
        ServerMessageListener, ServerResponseListener {

    /**
     * Created once lazily, so onStop unregisters the same instance that onResume registered.
     */
    private val mReceiver: ServerMessageReceiver by lazy {
        ServerMessageReceiver().apply {
            setListener(this@ShareHelper)
        }
    }

    /**
     * A view from the provider takes priority; otherwise the hosting BaseActivity's own indicator
     * and message are used.
     */
    private fun handleProgress(show: Boolean) {
        val progressView = provider?.getProgressView()
        if (progressView != null) {
            progressView.visibility = if (show) View.VISIBLE else View.GONE
        } else {
            val activity = getContextRef().get() as? BaseActivity
            activity?.run {
                setProgressMessage(R.string.creating_shareable_link)
                if (show) showLoadingIndicator() else hideLoading()
            }
        }
    }

    override fun onRequestFailed(operationId: Int) {
        handleProgress(false)
    }

    override fun onResume() {
        super.onResume()

        /* Register BroadcastReceiver */
        val context = getContextRef().get()!!
        // Registered only while resumed, so replies reach handleMessage or handleError only
        // between onResume and onStop.
        LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver, IntentFilter("broadcast_server_response"))
    }

    override fun onStop() {
        super.onStop()
        // Progress is hidden here because replies can no longer be received after the receiver is
        // unregistered below.
        handleProgress(false)

        /* Unregister BroadcastReceiver */
        try{
            val context = getContextRef().get()!!
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mReceiver)
        }catch (e: IllegalArgumentException){
            e.printStackTrace()
        }

    }

    override fun handleMessage(operationId: Int, responseObject: JSONArray?) {
        // Only operation 5002 is handled here, and replies for any other operation leave the
        // progress state unchanged.
        if (operationId == 5002) {
            handleProgress(false)
            // A null responseObject gives a null shareUrl, while an empty array makes
            // getJSONObject(0) throw a JSONException.
            val itemObj = responseObject?.getJSONObject(0)
            val shareUrl = itemObj?.optString("uri")
            AppUtils.openUri(getContextRef().get(), shareUrl)
            // afterOps runs only after a 5002 reply has been handed to openUri.
            provider?.afterOps()
        }
    }

    override fun handleError(operationId: Int, errorCode: Int) {
        handleProgress(false)
        // 5002 failures get the share-specific alert, and any other operation gets the generic
        // error.
        if (operationId == 5002) {
            val activity = getContextRef().get() as? BaseActivity
            activity?.showAlert(R.string.error_shareable_creation)
        } else {
            val activity = getContextRef().get() as? BaseActivity
            activity?.showGenericError()
        }
    }

    fun initOps(isChat: Boolean) {
        var messageArgs: Array<Any?>? = null

        // If building throws a JSONException, messageArgs stays null and the send below still goes
        // ahead.
        try {
            val postOrMessageId = provider?.getPostOrMessageID()
            val userId = provider?.getUserID()
            messageArgs = MessageBuilder.buildShareLinkRequest(postOrMessageId, userId, isChat)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        handleProgress(true)
        /* Hosting activity */
        val activity = getContextRef().get() as? BaseActivity

        // Without a live BaseActivity nothing is sent, although progress was already shown above.
        if (activity == null) return

        /* Socket Manager */
        val socketManager = SocketManager.getInstance(activity.application as? HLApp)

        /* Send message */
        socketManager.sendMessage(this, activity, messageArgs)
    }

    /**
     * Both getProgressView and afterOps have defaults, so implementers must supply only the two
     * IDs.
     */
    interface ShareableProvider {

        fun getPostOrMessageID(): String

        fun afterOps() {}

        fun getUserID(): String

        fun getProgressView(): View? {
            return null
        }
    }
}
