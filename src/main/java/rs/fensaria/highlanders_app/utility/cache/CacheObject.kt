/*
 * Realm record for a cached file: the id is the file's name, the creation time orders entries by
 * age, and the size counts toward freed space.
 */
package rs.fensaria.highlanders_app.utility.cache

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class CacheObject(id: String = "", creationDate: Long = 0, size: Long = 0) : RealmModel {

    @PrimaryKey
    private var id: String

    private var creationDate: Long
    private var size: Long

    init {
        this.id = id
        this.creationDate = creationDate
        this.size = size
    }

    fun getId(): String {
        return id
    }

    fun getSize(): Long {
        return size
    }

}
