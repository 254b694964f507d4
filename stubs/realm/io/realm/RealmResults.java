// Stand-in for Realm's io.realm package (in-memory, no persistence): the matches of a query. With
// change listeners added, the results query again on the listener's thread after each change.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a snapshot of its query's matches and queries again on the listener's looper after writes
 * only while a listener is attached, with one refresh queued at a time; unlike Realm's results, it
 * accepts add and remove like any ArrayList.
 */
public class RealmResults<E> extends ArrayList<E> implements OrderedRealmCollection<E> {

    private final RealmQuery<E> query;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new ArrayList<>();
    private Handler handler;
    private boolean refreshPending;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return query.sorted(fieldName, sortOrder).findAll();
    }

    public E first() {
        if (isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return get(0);
    }

    public E last() {
        if (isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return get(size() - 1);
    }

    public boolean deleteAllFromRealm() {
        for (E object : this) InMemoryStore.remove((RealmModel) object);
        clear();
        return true;
    }

    @Override
    public boolean isValid() {
        return !query.realm.isClosed();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        Looper looper = Looper.myLooper();
        if (looper == null)
            throw new IllegalStateException("Change listeners can only be added on a thread with a Looper.");
        synchronized (this) {
            handler = new Handler(looper);
            listeners.add(listener);
        }
        InMemoryStore.addLive(this);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        synchronized (this) {
            listeners.remove(listener);
            if (!listeners.isEmpty()) return;
        }
        InMemoryStore.removeLive(this);
    }

    synchronized void scheduleRefresh() {
        if (refreshPending) return;
        refreshPending = true;
        handler.post(this::refresh);
    }

    private void refresh() {
        List<RealmChangeListener<RealmResults<E>>> toCall;
        synchronized (this) {
            refreshPending = false;
            toCall = new ArrayList<>(listeners);
        }
        List<E> matches = query.run();
        clear();
        addAll(matches);
        for (RealmChangeListener<RealmResults<E>> listener : toCall) listener.onChange(this);
    }
}
