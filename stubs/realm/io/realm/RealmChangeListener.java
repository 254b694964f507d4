// Stand-in for Realm's io.realm package (in-memory, no persistence): the change callback of live results.
package io.realm;

public interface RealmChangeListener<T> {

    void onChange(T t);
}
