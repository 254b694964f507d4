// Stand-in for Realm's io.realm package (in-memory, no persistence): a query over the stored objects
// of one class, matched on field values read by reflection.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * Collects one predicate per condition plus a sort field and reads the store only when run, so
 * findAll, findFirst and count each filter a fresh copy of the class's stored objects.
 */
public class RealmQuery<E> {

    final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private String sortField;
    private Sort sortOrder;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        conditions.add(condition);
        return this;
    }

    private RealmQuery<E> equal(String fieldName, Object value) {
        // An unknown field name throws only when a stored object is tested, so a query on an empty
        // class never fails, unlike Realm, which rejects the name when the condition is added.
        return add(o -> InMemoryStore.same(InMemoryStore.get(o, fieldName), value));
    }

    private RealmQuery<E> notEqual(String fieldName, Object value) {
        return add(o -> !InMemoryStore.same(InMemoryStore.get(o, fieldName), value));
    }

    public RealmQuery<E> equalTo(String fieldName, String value) { return equal(fieldName, value); }
    public RealmQuery<E> equalTo(String fieldName, Integer value) { return equal(fieldName, value); }
    public RealmQuery<E> equalTo(String fieldName, Long value) { return equal(fieldName, value); }
    public RealmQuery<E> equalTo(String fieldName, Boolean value) { return equal(fieldName, value); }

    public RealmQuery<E> notEqualTo(String fieldName, String value) { return notEqual(fieldName, value); }
    public RealmQuery<E> notEqualTo(String fieldName, Integer value) { return notEqual(fieldName, value); }
    public RealmQuery<E> notEqualTo(String fieldName, Long value) { return notEqual(fieldName, value); }
    public RealmQuery<E> notEqualTo(String fieldName, Boolean value) { return notEqual(fieldName, value); }

    public RealmQuery<E> in(String fieldName, String[] values) {
        List<String> list = Arrays.asList(values);
        return add(o -> list.contains(InMemoryStore.get(o, fieldName)));
    }

    public RealmQuery<E> isNull(String fieldName) {
        return add(o -> InMemoryStore.get(o, fieldName) == null);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return add(o -> InMemoryStore.get(o, fieldName) != null);
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        this.sortField = fieldName;
        this.sortOrder = sortOrder;
        return this;
    }

    /** The results stay tied to this query, so change listeners on them see fresh matches. */
    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>(this);
        results.addAll(run());
        return results;
    }

    public E findFirst() {
        List<E> matches = run();
        return matches.isEmpty() ? null : matches.get(0);
    }

    public long count() {
        return run().size();
    }

    @SuppressWarnings("unchecked")
    List<E> run() {
        List<E> matches = new ArrayList<>();
        for (RealmModel object : InMemoryStore.all(clazz)) {
            boolean match = true;
            for (Predicate<Object> condition : conditions) match &= condition.test(object);
            if (match) matches.add((E) object);
        }
        if (sortField != null) InMemoryStore.sort(matches, sortField, sortOrder);
        return matches;
    }

    /** A copy of this query sorted by the given field instead, for RealmResults.sort. */
    RealmQuery<E> sorted(String fieldName, Sort sortOrder) {
        RealmQuery<E> query = new RealmQuery<>(realm, clazz);
        query.conditions.addAll(conditions);
        return query.sort(fieldName, sortOrder);
    }
}
