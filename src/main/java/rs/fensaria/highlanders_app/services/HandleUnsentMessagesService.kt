/*
 * Runs a one-shot background job that opens a Realm instance, passes it to
 * ChatMessage.handleUnsentMessages, and then shows or clears one chat notification based on the
 * boolean result. Callers go through the companion's startService, which only logs a refused
 * start. Posting and cancelling both use id 102, so a later run that returns false removes the
 * notification an earlier run posted. On Oreo and later the channel is created before each post,
 * because the builder refers to it by the same string id.
 */
package rs.fensaria.highlanders_app.services

import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import androidx.core.app.NotificationCompat
import io.realm.Realm
import rs.fensaria.highlanders_app.activities_and_fragments.SplashActivity
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.HomeActivity
import rs.fensaria.highlanders_app.base.HLApp
import rs.fensaria.highlanders_app.models.chat.ChatMessage
import rs.fensaria.highlanders_app.utility.AppUtils
import rs.fensaria.highlanders_app.utility.Logger
import rs.fensaria.highlanders_app.utility.realm.RealmUtils
import us.highlanders.app.R

class HandleUnsentMessagesService : IntentService(TAG) {

    companion object {
        /**
         * Also given to the IntentService constructor, which uses it to name the worker thread.
         */
        private val TAG = HandleUnsentMessagesService::class.simpleName

        /**
         * Starts service which will do unsent messages handling.
         */
        fun startService(context: Context) {
            try {
                context.startService(Intent(context, HandleUnsentMessagesService::class.java))
            } catch (ise: IllegalStateException) {
                // A refused start is only logged and is not retried.
                Logger.error(TAG, "Cannot start background service: " + ise.message, ise)
            }

        }
    }

    /**
     * Create notification channel for unsent chat messages
     */
    private fun createDefaultNotificationChannel() {
        with(getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager) {
            val channelId = getString(R.string.notif_channel_chat_unsent)
            val channelName = getString(R.string.notification_unsent_messages_title)
            val channelDescription = getString(R.string.notif_channel_chat_unsent_description)
            // Low importance makes the notification appear without sound.
            val importance = NotificationManager.IMPORTANCE_LOW
            val notificationChannel = NotificationChannel(channelId, channelName, importance)

            notificationChannel.description = channelDescription
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.RED
            notificationChannel.enableVibration(false)
            createNotificationChannel(notificationChannel)
        }
    }

    /**
     * Send notification to UI/Device interface.
     */
    private fun sendNotification() {
        with(getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager) {
            val messageContent: String = getString(R.string.notification_unsent_messages_text)

            // The target is chosen when the notification is sent: HomeActivity once
            // HLApp.appInitialized is true, SplashActivity otherwise.
            val intent = Intent(this@HandleUnsentMessagesService,
                if (HLApp.appInitialized) HomeActivity::class.java else SplashActivity::class.java)

            // Together these flags reuse an existing instance at the top of the task instead of
            // stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.putExtra("notification_received", "notification_chat_unsent_messages")
            // With a fixed request code of 0, FLAG_CANCEL_CURRENT replaces any pending intent from
            // an earlier post, so the newest extras are used.
            val pendingIntent = PendingIntent.getActivity(this@HandleUnsentMessagesService, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            // Notification channels exist only from API 26 onwards.
            if (AppUtils.hasOreo()) {
                createDefaultNotificationChannel()
            }

            val mBuilder = NotificationCompat.Builder(this@HandleUnsentMessagesService, getString(R.string.notif_channel_chat_unsent))
            mBuilder.setSmallIcon(R.drawable.ic_notification_chat)

            val notificationBigTextStyle = NotificationCompat.BigTextStyle()
            notificationBigTextStyle.bigText(messageContent)
            mBuilder.setStyle(notificationBigTextStyle)
            mBuilder.setContentTitle(getString(R.string.notification_unsent_messages_title))
            mBuilder.color = AppUtils.getColor(this@HandleUnsentMessagesService, R.color.colorAccent)
            mBuilder.setContentText(messageContent)
            mBuilder.setTicker(messageContent)
            mBuilder.setAutoCancel(true)
            // Applies before Oreo. From Oreo on, the channel's importance governs instead.
            mBuilder.priority = Notification.PRIORITY_DEFAULT
            mBuilder.setWhen(System.currentTimeMillis())
            mBuilder.setContentIntent(pendingIntent)
            mBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE)

            // sending notification
            notify(102, mBuilder.build())
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        // A null intent returns early, before Realm or notifications are touched.
        intent ?: return
        var realmDbInstance: Realm? = null

        try {
            realmDbInstance = RealmUtils.getRealmInstance()
            // True posts the notification. False cancels the one under the same id.
            if (ChatMessage.handleUnsentMessages(realmDbInstance))
                sendNotification()
            else {
                with(getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager) {
                    cancel(102)
                }

            }
        } catch (ex: Exception) {
            // Any failure is only printed, and the current notification is left as it is.
            ex.printStackTrace()
        } finally {
            // Runs even after an exception. The instance stays null if getRealmInstance threw.
            realmDbInstance?.close()
        }
    }
}
