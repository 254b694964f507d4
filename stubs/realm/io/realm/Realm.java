// Stand-in for Realm's io.realm package (in-memory, no persistence): a Realm instance is a handle on
// the one process-wide InMemoryStore. Transactions run at once, one writer at a time.
package io.realm;

import android.content.Context;

import java.util.IdentityHashMap;
import java.util.concurrent.locks.ReentrantLock;

public final class Realm {

    private static final ReentrantLock writeLock = new ReentrantLock();

    private boolean closed;

    private Realm() {}

    /** Nothing to set up: the store lives in memory for the life of the process. */
    public static void init(Context context) {}

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Runs the transaction on this thread; live results are told of the change afterwards. */
    public void executeTransaction(Transaction transaction) {
        writeLock.lock();
        try {
            // A throwing transaction is not rolled back, unlike Realm.
            transaction.execute(this);
        } finally {
            writeLock.unlock();
            InMemoryStore.changed();
        }
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        // Realm returns a managed copy; this stores and returns the argument itself.
        InMemoryStore.put(object, false);
        return object;
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        InMemoryStore.put(object, true);
        return object;
    }

    public void insert(RealmModel object) {
        InMemoryStore.put(object, false);
    }

    public void insertOrUpdate(RealmModel object) {
        InMemoryStore.put(object, true);
    }

    /** An unmanaged deep copy of a stored object. */
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        if (!InMemoryStore.isStored(realmObject))
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        return InMemoryStore.copy(realmObject, new IdentityHashMap<>());
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void delete(Class<? extends RealmModel> clazz) {
        InMemoryStore.removeAll(clazz);
    }

    public void deleteAll() {
        InMemoryStore.removeAll();
    }

    public interface Transaction {

        void execute(Realm realm);
    }
}
