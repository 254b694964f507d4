/*
 * Stores one CacheObject in Realm off the main thread by inserting or updating it inside a
 * transaction, logging any failure and passing the Realm instance to RealmUtils.closeRealm whether
 * or not the write succeeded.
 */
package rs.fensaria.highlanders_app.utility.cache

import android.os.AsyncTask
import io.realm.Realm
import rs.fensaria.highlanders_app.utility.Logger
import rs.fensaria.highlanders_app.utility.realm.RealmUtils

class StoreCacheObjectTask : AsyncTask<CacheObject, Void, Void>() {

    override fun doInBackground(vararg params: CacheObject?): Void? {
        var realm: Realm? = null

        try {
            realm = RealmUtils.getRealmInstance()

            realm.executeTransaction(object : Realm.Transaction {
                override fun execute(realm: Realm) {
                    // Only the first argument is written and any further ones are ignored; a null
                    // first argument throws here, and the catch logs it.
                    realm.insertOrUpdate(params[0]!!)
                }
            })
        } catch (e: Exception) {
            Logger.error("StoreCacheObjectTask", e.message, e)
        } finally {
            RealmUtils.closeRealm(realm)
        }

        return null
    }
}
