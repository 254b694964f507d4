// Stand-in for Realm's io.realm package (in-memory, no persistence): the base class of models.
// A managed object is one held by the store; unmanaged objects are valid, as in Realm.
package io.realm;

public abstract class RealmObject implements RealmModel {

    public final boolean isValid() {
        return isValid(this);
    }

    public boolean isManaged() {
        return isManaged(this);
    }

    public final void deleteFromRealm() {
        deleteFromRealm(this);
    }

    public static <E extends RealmModel> boolean isValid(E object) {
        // Closing a Realm never invalidates objects here, unlike Realm.
        return object != null && !InMemoryStore.isDeleted(object);
    }

    public static <E extends RealmModel> boolean isManaged(E object) {
        return InMemoryStore.isStored(object) || InMemoryStore.isDeleted(object);
    }

    public static <E extends RealmModel> void deleteFromRealm(E object) {
        InMemoryStore.remove(object);
    }
}
