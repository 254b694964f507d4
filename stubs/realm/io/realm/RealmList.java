// Stand-in for Realm's io.realm package (in-memory, no persistence): a plain list held by models.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {

    @Override
    public boolean isValid() {
        // Always true here; Realm reports a managed list invalid once its Realm closes.
        return true;
    }
}
