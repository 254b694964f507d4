/*
 * Fetches a call access token over HTTP from the app's server and keeps the latest one in
 * process-wide state. init stores a weak context and the identity, then starts an asynchronous
 * request. The shared callback stores the response body and notifies the most recently registered
 * listener.
 */
package rs.fensaria.highlanders_app.voiceVideoCalls

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.widget.Toast
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.URLEncoder
import rs.fensaria.highlanders_app.utility.AppPreferences

object TokenFetcher {

    /**
     * The token is served by the app's server: the http form of the server setting's address, so
     * "ws://host:port/" gives "http://host:port/api/token". Null without a server setting.
     */
    private fun getTokenUrl(context: Context?): String? {
        val address = context?.let { AppPreferences.getServerAddress(it) } ?: return null
        // replaceFirst also maps "wss" to "https"; the leading slash makes resolve replace any
        // path, and an unparsable address yields null.
        return address.replaceFirst("ws", "http").toHttpUrlOrNull()?.resolve("/api/token")?.toString()
    }

    /**
     * Held weakly so this object does not keep an Activity alive; a collected context gives no URL
     * and no toast.
     */
    @SuppressLint("StaticFieldLeak")
    private var contextRef: WeakReference<Context?>? = null
    private var callToken: String? = null
    private lateinit var callerIdentity: String

    /**
     * Each request replaces this, so only the latest caller is notified.
     */
    private var pendingListener: TokenListener? = null

    interface TokenListener {
        fun onTokenReceived(token: String? = null)
    }


    /**
     * OkHttp runs these on a background thread; the toast is posted to the UI thread only when the
     * context is an Activity.
     */
    private val tokenCallback = object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                pendingListener?.onTokenReceived()
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    callToken = response.body?.string()
                }
                else {
                    // An unsuccessful response leaves callToken as it was, so the listener then
                    // gets the previous token or null.
                    response.close()
                    (contextRef?.get() as? Activity)?.runOnUiThread {
                        Toast.makeText(contextRef?.get(), "Error retrieving token", Toast.LENGTH_SHORT).show()
                    }
                }

                pendingListener?.onTokenReceived(callToken)
            }
        }

    @JvmStatic
    fun init(context: Context?, identity: String, listener: TokenListener? = null) {
        contextRef = WeakReference(context)
        callerIdentity = identity
        retrieveAccessTokenFromServer(listener)
    }

    fun getToken(): String? {
        return callToken
    }

    fun setToken(token: String?) {
        callToken = token
    }

    private fun retrieveAccessTokenFromServer(listener: TokenListener? = null) {

        pendingListener = listener

        val tokenUrl = getTokenUrl(contextRef?.get())
        if (tokenUrl == null) {
            // Without a server to ask, the listener gets no token, as on a network failure.
            pendingListener?.onTokenReceived()
            return
        }

        val request = Request.Builder()
            .url("$tokenUrl?identity=${URLEncoder.encode(callerIdentity, "UTF-8")}")
            .build()
        // A new client per request; enqueue returns at once and the result arrives in
        // tokenCallback.
        OkHttpClient().newCall(request).enqueue(tokenCallback)
    }
}
