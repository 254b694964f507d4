// Stand-in for Realm's io.realm package (in-memory, no persistence): the list type shared by RealmList and RealmResults.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {

    boolean isValid();
}
