// Stands in for the storage behind Realm: an in-memory stand-in; the one store of the process, objects kept by reference.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Keeps every stored object in a list per class under LOCK and bumps version on each commit. After
 * the commit it posts the objects whose field values changed to the main looper, where watched
 * results re-run their queries.
 */
final class Store {
    static final Object LOCK = new Object();
    static volatile long version;
    private static final Map<Class<?>, List<Object>> ROWS = new HashMap<>();
    private static final Set<RealmResults<?>> WATCHED = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    private Store() {
    }

    /** The persisted fields of a model class (its non-static fields below RealmObject). */
    private static List<Field> fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, c -> {
            List<Field> list = new ArrayList<>();
            for (; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        list.add(f);
                    }
                }
            }
            return list;
        });
    }

    private static Object read(Object o, Field f) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new RealmException(f.getName(), e);
        }
    }

    private static void write(Object o, Field f, Object value) {
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new RealmException(f.getName(), e);
        }
    }

    static Object get(Object o, String name) {
        for (Field f : fields(o.getClass())) {
            if (f.getName().equals(name)) {
                return read(o, f);
            }
        }
        throw new IllegalArgumentException("Field not found: " + name);
    }

    /** Equality as queries need it: numbers by value across boxed types. */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            Number x = (Number) a, y = (Number) b;
            boolean real = x instanceof Double || x instanceof Float || y instanceof Double || y instanceof Float;
            return real ? x.doubleValue() == y.doubleValue() : x.longValue() == y.longValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    private static List<Object> rows(Class<?> clazz) {
        return ROWS.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    private static boolean stored(Object o) {
        return rows(o.getClass()).stream().anyMatch(x -> x == o);
    }

    @SuppressWarnings("unchecked")
    static <E> List<E> find(Class<E> clazz, Predicate<Object> condition) {
        synchronized (LOCK) {
            List<E> found = new ArrayList<>();
            for (Object o : rows(clazz)) {
                if (condition.test(o)) {
                    found.add((E) o);
                }
            }
            return found;
        }
    }

    static <E> E create(Class<E> clazz) {
        try {
            E o = clazz.newInstance();
            synchronized (LOCK) {
                rows(clazz).add(o);
            }
            return o;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RealmException(clazz.getName(), e);
        }
    }

    /** Stores the object itself; with update, a stored object with the same primary key takes its field values instead. */
    static void insert(Object o, boolean update) {
        synchronized (LOCK) {
            if (stored(o)) {
                return;
            }
            if (update) {
                for (Field key : fields(o.getClass())) {
                    if (key.isAnnotationPresent(PrimaryKey.class)) {
                        for (Object row : rows(o.getClass())) {
                            if (same(read(row, key), read(o, key))) {
                                for (Field f : fields(o.getClass())) {
                                    write(row, f, read(o, f));
                                }
                                return;
                            }
                        }
                    }
                }
            }
            rows(o.getClass()).add(o);
        }
    }

    /** Removes the object and clears every link (field or RealmList entry) that points to it. */
    static void delete(Object o) {
        synchronized (LOCK) {
            rows(o.getClass()).removeIf(x -> x == o);
            for (List<Object> list : ROWS.values()) {
                for (Object row : list) {
                    for (Field f : fields(row.getClass())) {
                        Object value = read(row, f);
                        if (value == o) {
                            write(row, f, null);
                        } else if (value instanceof RealmList) {
                            ((RealmList<?>) value).removeIf(x -> x == o);
                        }
                    }
                }
            }
        }
    }

    static void deleteAll(Class<?> clazz) {
        synchronized (LOCK) {
            for (Object o : new ArrayList<>(rows(clazz))) {
                delete(o);
            }
        }
    }

    /** A copy of the object's field values (RealmLists copied too). */
    @SuppressWarnings("unchecked")
    private static Object[] values(Object o) {
        List<Field> fields = fields(o.getClass());
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) {
            Object value = read(o, fields.get(i));
            if (value instanceof RealmList) {
                RealmList<RealmModel> copy = new RealmList<>();
                copy.addAll((RealmList<RealmModel>) value);
                value = copy;
            }
            values[i] = value;
        }
        return values;
    }

    static void transact(Realm realm, Realm.Transaction transaction) {
        Set<Object> changed = Collections.newSetFromMap(new IdentityHashMap<>());
        synchronized (LOCK) {
            Map<Class<?>, List<Object>> rows = new HashMap<>();
            Map<Object, Object[]> before = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, List<Object>> e : ROWS.entrySet()) {
                rows.put(e.getKey(), new ArrayList<>(e.getValue()));
                for (Object o : e.getValue()) {
                    before.put(o, values(o));
                }
            }
            try {
                transaction.execute(realm);
            } catch (Throwable t) {
                ROWS.clear();
                ROWS.putAll(rows);
                for (Map.Entry<Object, Object[]> e : before.entrySet()) {
                    List<Field> fields = fields(e.getKey().getClass());
                    for (int i = 0; i < fields.size(); i++) {
                        write(e.getKey(), fields.get(i), e.getValue()[i]);
                    }
                }
                throw t;
            }
            for (Map.Entry<Object, Object[]> e : before.entrySet()) {
                if (!Arrays.equals(e.getValue(), values(e.getKey()))) {
                    changed.add(e.getKey());
                }
            }
            version++;
        }
        new Handler(Looper.getMainLooper()).post(() -> notifyWatchers(changed));
    }

    static void watch(RealmResults<?> results, boolean on) {
        synchronized (LOCK) {
            if (on) {
                WATCHED.add(results);
            } else {
                WATCHED.remove(results);
            }
        }
    }

    /** Runs on the main looper after each commit. Results of closed Realms are dropped. */
    private static void notifyWatchers(Set<Object> changed) {
        List<RealmResults<?>> watched;
        synchronized (LOCK) {
            WATCHED.removeIf(r -> r.realm.closed);
            watched = new ArrayList<>(WATCHED);
        }
        for (RealmResults<?> results : watched) {
            if (!results.realm.closed) {
                results.notifyIfChanged(changed);
            }
        }
    }
}
