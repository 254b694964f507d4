// Stand-in for Realm's io.realm package (in-memory, no persistence): the marker for model classes.
package io.realm;

public interface RealmModel {
}
