// Stand-in for Realm's io.realm package (in-memory, no persistence): the one process-wide store
// behind every Realm instance. Stored objects are the managed objects themselves.
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import io.realm.annotations.PrimaryKey;

/**
 * Holds every managed object by class in one process-wide map and tells live RealmResults to query
 * again after each write; RealmQuery reads copies of the per-class lists, and deleted objects are
 * remembered by identity so that validity checks still answer. Unlike Realm, which writes a
 * managed copy and refuses writes outside a transaction, this stub keeps the very object passed in
 * and accepts a write at any time.
 */
final class InMemoryStore {

    private static final Map<Class<?>, List<RealmModel>> objects = new HashMap<>();
    private static final Set<Object> deleted = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Set<RealmResults<?>> liveResults = Collections.newSetFromMap(new IdentityHashMap<>());

    private InMemoryStore() {}

    /** Stores the object, replacing a stored one with the same primary key, and the models it links to. */
    static synchronized void put(RealmModel object, boolean update) {
        put(object, update, Collections.newSetFromMap(new IdentityHashMap<>()));
        changed();
    }

    private static void put(RealmModel object, boolean update, Set<Object> done) {
        if (!done.add(object)) return;
        List<RealmModel> list = objects.computeIfAbsent(object.getClass(), c -> new ArrayList<>());
        Field key = primaryKey(object.getClass());
        int index = -1;
        for (int i = 0; i < list.size(); i++) {
            RealmModel stored = list.get(i);
            if (stored == object || (key != null && same(get(stored, key), get(object, key)))) {
                index = i;
                break;
            }
        }
        if (index >= 0 && list.get(index) != object && !update)
            throw new IllegalArgumentException("Primary key value already exists: " + get(object, key));
        if (index >= 0) list.set(index, object);
        else list.add(object);
        deleted.remove(object);
        for (Field field : fields(object.getClass())) {
            Object value = get(object, field);
            if (value instanceof RealmModel) put((RealmModel) value, update, done);
            else if (value instanceof RealmList)
                for (Object element : (RealmList<?>) value)
                    if (element instanceof RealmModel) put((RealmModel) element, update, done);
        }
    }

    /** Removes the object; it is managed but no longer valid afterwards. */
    static synchronized void remove(RealmModel object) {
        List<RealmModel> list = objects.get(object.getClass());
        if (!contains(list, object))
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        list.removeIf(stored -> stored == object);
        deleted.add(object);
        changed();
    }

    static synchronized void removeAll(Class<?> clazz) {
        List<RealmModel> list = objects.remove(clazz);
        if (list != null) deleted.addAll(list);
        changed();
    }

    static synchronized void removeAll() {
        for (List<RealmModel> list : objects.values()) deleted.addAll(list);
        objects.clear();
        changed();
    }

    static synchronized List<RealmModel> all(Class<?> clazz) {
        List<RealmModel> list = objects.get(clazz);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    static synchronized boolean isStored(Object object) {
        return object != null && contains(objects.get(object.getClass()), object);
    }

    static synchronized boolean isDeleted(Object object) {
        return deleted.contains(object);
    }

    private static boolean contains(List<RealmModel> list, Object object) {
        if (list != null)
            for (RealmModel stored : list)
                if (stored == object) return true;
        return false;
    }

    static synchronized void addLive(RealmResults<?> results) {
        liveResults.add(results);
    }

    static synchronized void removeLive(RealmResults<?> results) {
        liveResults.remove(results);
    }

    /** Asks every result list that has listeners to query again on its own thread. */
    static synchronized void changed() {
        for (RealmResults<?> results : liveResults) results.scheduleRefresh();
    }

    /** Equality as queries and primary keys see it: numbers by value, whatever their boxed type. */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float)
                return ((Number) a).doubleValue() == ((Number) b).doubleValue();
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return Objects.equals(a, b);
    }

    static <E> void sort(List<E> list, String fieldName, Sort order) {
        Comparator<E> comparator = (a, b) -> compare(get(a, fieldName), get(b, fieldName));
        list.sort(order == Sort.DESCENDING ? comparator.reversed() : comparator);
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return ((Comparable<Object>) a).compareTo(b);
    }

    /** An unmanaged copy of the object, with the models and lists it links to copied too. */
    @SuppressWarnings("unchecked")
    static <E> E copy(E object, Map<Object, Object> done) {
        if (done.containsKey(object)) return (E) done.get(object);
        try {
            java.lang.reflect.Constructor<?> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            E copy = (E) constructor.newInstance();
            done.put(object, copy);
            for (Field field : fields(object.getClass())) {
                Object value = field.get(object);
                if (value instanceof RealmModel) {
                    value = copy(value, done);
                } else if (value instanceof RealmList) {
                    RealmList<Object> list = new RealmList<>();
                    for (Object element : (RealmList<?>) value)
                        list.add(element instanceof RealmModel ? copy(element, done) : element);
                    value = list;
                }
                field.set(copy, value);
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot copy " + object.getClass().getName(), e);
        }
    }

    static Object get(Object object, String fieldName) {
        for (Field field : fields(object.getClass()))
            if (field.getName().equals(fieldName)) return get(object, field);
        throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in " + object.getClass().getSimpleName());
    }

    private static Object get(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz))
            if (field.isAnnotationPresent(PrimaryKey.class)) return field;
        return null;
    }

    /** The instance fields of the class and its superclasses, below RealmObject. */
    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}
