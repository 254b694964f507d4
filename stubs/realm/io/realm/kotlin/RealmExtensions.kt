// Stand-in for Realm's io.realm package (in-memory, no persistence): the Kotlin extension for models.
package io.realm.kotlin

import io.realm.RealmModel
import io.realm.RealmObject

fun RealmModel.deleteFromRealm() {
    RealmObject.deleteFromRealm(this)
}
