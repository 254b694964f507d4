package rs.fensaria.highlanders_app.services

import android.app.IntentService
import android.content.Context
import android.content.Intent

/**
 * Runs the fetches of the app start for the signed-in user: the connection to the server and the
 * configuration data.
 */
class FetchingOperationsService : IntentService(FetchingOperationsService::class.simpleName) {

    companion object {
        @JvmStatic
        fun startService(context: Context) {
            context.startService(Intent(context, FetchingOperationsService::class.java))
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        // Runs on the IntentService worker thread. The service stops by itself once this method
        // returns.
        SubscribeToSocketService.startService(this)
        GetConfigurationDataService.startService(this)
    }
}
