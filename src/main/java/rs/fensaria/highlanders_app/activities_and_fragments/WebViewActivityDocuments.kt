/*
 * Shows a document inside a WebView by wrapping its address in the Google Docs viewer, with a
 * toolbar that animates away after each page load and comes back when the content is tapped.
 * onCreate calls manageIntent to read the extras and build urlToLoad, sets up the WebView and its
 * client, then loads the page. The client's onPageFinished strips one element from the page,
 * animates the toolbar and clears the loading indicator. Touches post a delayed message to
 * WebViewClickHandler, which reads the shared toolbarHeight captured by a one-time layout
 * listener. onResume sends the document-opened event, fills the toolbar and drives ShareHelper
 * together with onStop.
 */
package rs.fensaria.highlanders_app.activities_and_fragments

import android.annotation.SuppressLint
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.emoji.widget.EmojiAppCompatTextView

import rs.fensaria.highlanders_app.base.BaseActivity
import rs.fensaria.highlanders_app.models.chat.ChatMessage
import rs.fensaria.highlanders_app.utility.AnalyticsTracker
import rs.fensaria.highlanders_app.utility.AppUtils
import rs.fensaria.highlanders_app.utility.Logger
import rs.fensaria.highlanders_app.utility.animateView
import rs.fensaria.highlanders_app.utility.image.ShareHelper
import rs.fensaria.highlanders_app.utility.image.ShareHelper.ShareableProvider
import rs.fensaria.highlanders_app.utility.realm.RealmUtils
import rs.fensaria.highlanders_app.websocket_connection.ChatRoomValidator

import us.highlanders.app.R

class WebViewActivityDocuments : BaseActivity(), ShareableProvider {

    private var intentUrl: String? = null
    private var urlToLoad: String? = null
    private var title: String? = null
    private var messageID: String? = null
    /**
     * Passes this activity twice, as host and as ShareableProvider, so ShareHelper reads getUserID
     * and getPostOrMessageID from it.
     */
    private val mShareHelper: ShareHelper by lazy { ShareHelper(this, this) }
    /**
     * Created on the first tap and bound to the toolbar view that exists at that moment.
     */
    private val clickHandler: WebViewClickHandler by lazy { WebViewClickHandler(findViewById<View>(R.id.toolbar)!!) }

    /**
     * Attempts to send a "document opened" event.
     */
    private fun sendDocumentOpenedEvent() {
        // A null or blank id sends nothing.
        if (!messageID.isNullOrBlank()) {
            // The cast yields null when no record matches or the record is not a ChatMessage.
            val message = RealmUtils.findFirstByField(realm, ChatMessage::class.java, "messageID", messageID!!) as? ChatMessage
            // A null message makes chatRoomID null, so the assertions on the next line run only
            // when both the message and its room id are present.
            if (!message?.chatRoomID.isNullOrBlank()) {
                ChatRoomValidator.sendEvent(ChatRoomValidator.EventType.DOC_OPENED, currentUser.userId, message!!.chatRoomID!!, messageID)
            }
        }
    }

    /**
     * Arranges the url in order to comply with Google requests.
     *
     * @param current   the original url.
     *
     * @return  the edited url.
     */
    private fun getEditedUrl(current: String?) = if (!current.isNullOrBlank()) "https://docs.google.com/viewer?url=$current" else ""

    /**
     * Extracts data from the mIntent which launched this activity.
     */
    override fun manageIntent() {
        // Each extra is read only if present, so a missing extra leaves its field null.
        intent?.takeIf { it.hasExtra("extra_param_1") }?.let {
            intentUrl = it.getStringExtra("extra_param_1")
        }
        intent?.takeIf { it.hasExtra("extra_param_2") }?.let {
            title = it.getStringExtra("extra_param_2")
        }
        intent?.takeIf { it.hasExtra("extra_param_3") }?.let {
            messageID = it.getStringExtra("extra_param_3")
        }

        // This must run after the extras are read, because it derives the viewer address from
        // intentUrl.
        urlToLoad = getEditedUrl(intentUrl)
    }

    /**
     * Overrides onBackPressed()
     */
    override fun onBackPressed() {
        val webView = findViewById<WebView>(R.id.webView)!!
        // Back first steps through the WebView's history and only then closes, using the same
        // slide-down animation as the toolbar arrow.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            finish()
            overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down)
        }
    }

    /**
     * Overrides onCreate()
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview_doc)
        setRootContent(R.id.rootContent)
        setProgressIndicator(R.id.genericProgressIndicator)
        manageIntent()

        findViewById<View>(R.id.toolbar)!!.findViewById<FrameLayout>(R.id.backArrow)!!.setOnClickListener {
            finish()
            overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down)
        }

        // Remote debugging needs both the AppUtils switch and a debuggable build.
        if (AppUtils.canEnableWebDebugging() && 0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        findViewById<WebView>(R.id.webView)!!.settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView)!!.settings.builtInZoomControls = true
        findViewById<WebView>(R.id.webView)!!.settings.displayZoomControls = false

        findViewById<WebView>(R.id.webView)!!.webViewClient = object: WebViewClient() {

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                setProgressMessage(R.string.webview_page_loading)
                showLoadingIndicator()
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // This runs after every page load and removes the first element carrying that
                // class name from the viewer page.
                findViewById<WebView>(R.id.webView)!!.loadUrl("javascript:(function() { var element = document.getElementsByClassName('ndfHFb-c4YZDc-Wrql6b')[0];" +
                        "element.parentNode.removeChild(element);})()")

                findViewById<View>(R.id.toolbar)?.let {
                    // The false flag is the counterpart of the true call in WebViewClickHandler,
                    // which restores the toolbar once its height is 0.
                    it.animateView(200L, false, toolbarHeight, 2000L)
                }

                // The loading indicator stays visible for 1000 ms after the page finishes.
                Handler().postDelayed({
                    hideLoading()
                }, 1000)
            }

            // HTTP errors are only logged, and the indicator is left for onPageFinished to clear.
            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                Logger.error(TAG, "Error loading url: $urlToLoad with error: $errorResponse")
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                hideLoading()
                Logger.error(TAG, "Error loading url: $urlToLoad with error: $error")
            }

            @SuppressLint("NewApi")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                hideLoading()
                Logger.error(TAG, "Error loading url: $urlToLoad with error: $description")
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // The default WebViewClient handling cancels the request; this override only adds
                // logging.
                super.onReceivedSslError(view, handler, error)
                Logger.error(TAG, "Error loading url: $urlToLoad with error: $error")
            }
        }

        findViewById<WebView>(R.id.webView)!!.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // Each finger lift schedules message 0 after 250 ms.
                clickHandler.sendEmptyMessageDelayed(0, 250)
            }

            // Returning false lets the WebView still handle the touch for scrolling, zooming and
            // links.
            return@setOnTouchListener false
        }

        // manageIntent always sets urlToLoad, though it is "" when no address was passed.
        findViewById<WebView>(R.id.webView)!!.loadUrl(urlToLoad!!)

        findViewById<View>(R.id.toolbar)!!.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {

            @Suppress("DEPRECATION")
            override fun onGlobalLayout() {
                // The height is captured once after the first layout. The listener is then removed
                // so that later layouts do not overwrite the stored full height.
                toolbarHeight = findViewById<View>(R.id.toolbar)?.height ?: 0
                findViewById<View>(R.id.toolbar)?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
            }
        })

        findViewById<View>(R.id.toolbar)!!.findViewById<ImageView>(R.id.shareBtn)!!.setOnClickListener {
            mShareHelper.initOps(true)
        }
    }

    /**
     * Overrides onResume()
     */
    override fun onResume() {
        super.onResume()
        AnalyticsTracker.trackScreen(this, "DocumentViewer")
        sendDocumentOpenedEvent()
        mShareHelper.onResume()
        findViewById<View>(R.id.toolbar)!!.findViewById<EmojiAppCompatTextView>(R.id.toolbarTitle)!!.text = title
        // Sharing is offered only when a message id was passed.
        findViewById<View>(R.id.toolbar)!!.findViewById<ImageView>(R.id.shareBtn)!!.visibility = if (getPostOrMessageID().isNotBlank()) View.VISIBLE else View.GONE
    }

    /**
     * Overrides onStop()
     */
    override fun onStop() {
        // ShareHelper is stopped before the base class.
        mShareHelper.onStop()
        super.onStop()
    }

    /**
     * Shows the toolbar again when the web content is tapped while the toolbar is hidden.
     */
    class WebViewClickHandler(private val toolbarView: View) : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            // A toolbar with a visible height is left alone, so repeated taps do not replay the
            // animation.
            if (toolbarView.height == 0) {
                toolbarView.animateView(200L, true, toolbarHeight, 0L, 2000L)
            }
        }
    }

    companion object {
        /**
         * This lives in the companion so the nested, non-inner handler can read it, and all
         * instances share it.
         */
        private var toolbarHeight = 0
        val TAG: String = WebViewActivityDocuments::class.java.simpleName
    }

    override fun getUserID(): String {
        // When there is no current user, an empty id is returned.
        return currentUser?.userId ?: ""
    }

    override fun getPostOrMessageID(): String {
        return messageID ?: ""
    }
}
