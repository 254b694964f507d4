/*
 * Hosts the chat screens in one activity. The companion starters put a fragment code and extras
 * into an intent, and manageIntent reads them back to add the room list (25), a conversation (23)
 * or the chat-creation page (24) to pages_container. manageIntent runs only on a fresh onCreate.
 * Fragments call back through ChatActivityListener to open a conversation or report an unavailable
 * document, and call playSendTone for the send sound. Lifecycle hooks start and stop the chat text
 * helper, start the unsent-messages service on pause and delete temp files on destroy.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import rs.fensaria.highlanders_app.base.BasicInteractionListener
import rs.fensaria.highlanders_app.base.BackPressListener
import rs.fensaria.highlanders_app.base.BaseActivity
import rs.fensaria.highlanders_app.services.DeleteTempFileService
import rs.fensaria.highlanders_app.services.HandleUnsentMessagesService
import rs.fensaria.highlanders_app.utility.BaseSoundPoolManager
import rs.fensaria.highlanders_app.utility.FragmentNavigator
import rs.fensaria.highlanders_app.utility.image.ChatTextHelper
import rs.fensaria.highlanders_app.voiceVideoCalls.TokenFetcher
import us.highlanders.app.R

class ChatActivity : BaseActivity(), BasicInteractionListener, ChatActivityListener, BackPressListener,
        View.OnClickListener {

    companion object {

        /**
         * Opens the activity on the room list, since 25 is the code manageIntent routes to
         * addChatRoomsFragment; it passes an empty bundle because that page needs no extras.
         */
        fun startChatRooms(context: Context) {
            FragmentNavigator.openActivity(context, Bundle(), 25, -1, ChatActivity::class.java)
        }

        @JvmStatic
        fun startChatMessages(context: Context, chatRoomId: String, participantName: String?,
                              participantAvatar: String?, canFetchMessages: Boolean = false) {
            // Keys must match the ones read back under code 23 in manageIntent.
            val bundle = Bundle().apply {
                putString("extra_param_1", chatRoomId)
                putString("extra_param_2", participantName)
                putString("extra_param_3", participantAvatar)
                putBoolean("extra_param_4", canFetchMessages)
            }

            // Code 23 makes manageIntent add a conversation page, and it does so only when
            // extra_param_1 holds a room id.
            FragmentNavigator.openActivity(context, bundle, 23, -1, ChatActivity::class.java)
        }
    }

    /**
     * When set, this listener receives every back press, and the activity's own stack handling is
     * skipped entirely.
     */
    var backListener: BackPressListener? = null

    /**
     * Built on first access; onCreate calls init on it before any fragment is added, so a send
     * tone played by a fragment finds the pool ready.
     */
    private val chatSoundPool by lazy {
        BaseSoundPoolManager(this, arrayOf(R.raw.chat_send), null)
    }

    override fun manageIntent() {

        // A missing fragment_code reads as -1 and falls to the else branch, which leaves the
        // container empty.
        intent?.let { intent ->

            val fragmentCode = intent.getIntExtra("fragment_code", -1)
            val requestCode = intent.getIntExtra("request_code", -1)
            val bundle = intent.extras ?: Bundle()

            when (fragmentCode) {
                23 -> {

                    val chatRoomId = bundle.getString("extra_param_1")
                    // Bundle.getString with a default also returns the default when the stored
                    // value is null, so a null name from startChatMessages arrives here as an
                    // empty string rather than null.
                    val participantName = bundle.getString("extra_param_2", "")
                    val participantAvatar = bundle.getString("extra_param_3", "")
                    val canFetchMessages = bundle.getBoolean("extra_param_4", false)

                    // Without a room id no page is added at all.
                    chatRoomId?.let {
                        addChatMessagesFragment(chatRoomId, participantName, participantAvatar, canFetchMessages)
                    }
                }
                24 -> {

                    addChatCreationFragment()
                }
                25 -> {

                    addChatRoomsFragment()
                }

                else -> {
                    //do nothing
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {

        // Exactly one back stack entry means only the first page is showing. Finishing here avoids
        // popping it and leaving an empty container behind, so a user on the lone room list leaves
        // the chat with one press.
        backListener?.let { it.onBackPressed() } ?: run {

            val fragmentManager = supportFragmentManager
            val count = fragmentManager.backStackEntryCount

            //quiting activity on last page
            if (count == 1) this.finish() else super.onBackPressed()
        }
    }

    override fun onClick(view: View?) {

        // The progress overlay registers this listener in onCreate, so a click on it is consumed
        // here and never reaches the views beneath it.
        when (view) {
            //stop event propagation down to tabs and pages
            findViewById<View>(R.id.generic_progress_indicator) -> {}
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // The layout must be set first because the root, progress indicator and pages container
        // ids below are looked up in it.
        setContentView(R.layout.activity_generic_no_toolbar_progress_small)

        setRootContent(R.id.root_content)

        setProgressIndicator(R.id.generic_progress_indicator)
        findViewById<View>(R.id.generic_progress_indicator)!!.setOnClickListener(this)

        // Initialised before manageIntent so a fragment that sends at once can already play the
        // send tone. A recreated chat keeps the pages restored with it.
        chatSoundPool.init()
        if (bundle == null) manageIntent()

        // Expects currentUser to be loaded by the time onCreate runs.
        TokenFetcher.init(this, currentUser.userId, null)
    }

    override fun onDestroy() {

        // Temp files are deleted before super.onDestroy, while the activity is still a usable
        // context.
        DeleteTempFileService.deleteTempFiles(this)
        super.onDestroy()
    }

    override fun onPause() {

        // Starts the service on every pause, so pending messages are handed over whenever the chat
        // leaves the foreground.
        HandleUnsentMessagesService.startService(this)

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // Paired with stop in onStop; the helper instance comes from getInstance with this
        // activity as context.
        ChatTextHelper.getInstance(this).start()
    }

    override fun onStop() {

        ChatTextHelper.getInstance(this).stop()
        super.onStop()
    }

    override fun onRequestFailed(operationId: Int) {

    }

    /* ================================================================================================================ */
    /* ================================================================================================================ */
    /* ================================================CHAT FRAGMENTS================================================== */
    /* ================================================================================================================ */
    /* ================================================================================================================ */

    private fun addChatCreationFragment(target: Fragment? = null,
                                        requestCode: Int = -1,
                                        animate: Boolean = true
    ) {
        val transaction = supportFragmentManager.beginTransaction()

        val currentFragment = supportFragmentManager.findFragmentByTag(ChatCreationFragment.TAG)
        (currentFragment as? ChatCreationFragment)?.let {

        }

        if (animate)
            // The page enters from the right and the old page leaves to the left; a pop reverses
            // both directions.
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)

        FragmentNavigator.addFragment(transaction, R.id.pages_container,
                ChatCreationFragment.newInstance(), ChatCreationFragment.TAG, target, requestCode, ChatCreationFragment.TAG)
        transaction.commit()
    }

    override fun showChatMessagesFragment(chatRoomId: String, participantName: String?, participantAvatar: String?, canFetchMessages: Boolean, finishActivity: Boolean) {
        // This is the only path that can pass finishActivity as true, because manageIntent always
        // leaves it at false.
        addChatMessagesFragment(chatRoomId, participantName, participantAvatar, canFetchMessages, finishActivity)
    }

    override fun onDocumentUnavailable() {
        // Fragments call this to report that a shared document cannot be opened; it shows a fixed
        // error alert.
        showAlert(R.string.error_chat_document_unavailable)
    }

    private fun addChatMessagesFragment(chatRoomId: String, participantName: String?, participantAvatar: String?,
                                        canFetchMessages: Boolean = false,
                                        finishActivity: Boolean = false,
                                        target: Fragment? = null,
                                        requestCode: Int = -1,
                                        animate: Boolean = true
    ) {
        val transaction = supportFragmentManager.beginTransaction()

        val currentFragment = supportFragmentManager.findFragmentByTag(ChatMessagesFragment.TAG)
        (currentFragment as? ChatMessagesFragment)?.let {

        }

        if (animate)
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)

        FragmentNavigator.addFragment(transaction, R.id.pages_container,
                ChatMessagesFragment.newInstance(chatRoomId, participantName, participantAvatar, canFetchMessages, finishActivity),
                ChatMessagesFragment.TAG, target, requestCode, ChatMessagesFragment.TAG)
        transaction.commit()
    }

    private fun addChatRoomsFragment(target: Fragment? = null,
                                     requestCode: Int = -1,
                                     animate: Boolean = true
    ) {
        val transaction = supportFragmentManager.beginTransaction()

        val currentFragment = supportFragmentManager.findFragmentByTag(ChatRoomsFragment.TAG)
        (currentFragment as? ChatRoomsFragment)?.let {

        }

        if (animate)
            // The room list slides up on entry, and its pop animations are no_animation, so
            // leaving it shows no transition.
            transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down, R.anim.no_animation, R.anim.no_animation)

        FragmentNavigator.addFragment(transaction, R.id.pages_container,
                ChatRoomsFragment.newInstance(), ChatRoomsFragment.TAG, target, requestCode, ChatRoomsFragment.TAG)
        transaction.commit()
    }

    fun playSendTone() {
        // Plays the single sound loaded into chatSoundPool.
        chatSoundPool.playOnce(R.raw.chat_send)
    }
}
