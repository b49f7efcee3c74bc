// Stands in for Realm's RealmQuery: an in-memory stand-in; conditions are tested on the model's fields by reflection.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Builds nested OR-of-AND groups of predicates, the outermost opened by the constructor, and tests
 * them by reflection against the stored objects whenever matches runs.
 */
public class RealmQuery<E extends RealmModel> {
    private final Realm realm;
    private final Class<E> clazz;
    // Each group is a list of OR-ed terms; each term a list of AND-ed conditions.
    private final ArrayDeque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        beginGroup();
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    private static boolean test(List<List<Predicate<Object>>> group, Object o) {
        return group.stream().anyMatch(term -> term.stream().allMatch(c -> c.test(o)));
    }

    public RealmQuery<E> isNotNull(String field) {
        return add(o -> Store.get(o, field) != null);
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return add(o -> Store.same(Store.get(o, field), value));
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return add(o -> Store.same(Store.get(o, field), value));
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return add(o -> Store.same(Store.get(o, field), value));
    }

    public RealmQuery<E> notEqualTo(String field, Integer value) {
        return add(o -> !Store.same(Store.get(o, field), value));
    }

    public RealmQuery<E> notEqualTo(String field, Long value) {
        return add(o -> !Store.same(Store.get(o, field), value));
    }

    public RealmQuery<E> beginGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        groups.push(group);
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        List<List<Predicate<Object>>> group = groups.pop();
        return add(o -> test(group, o));
    }

    /** The stored objects that match, in insertion order. */
    List<E> matches() {
        List<List<Predicate<Object>>> all = groups.peekLast();
        return Store.find(clazz, o -> test(all, o));
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, this, null);
    }

    public RealmResults<E> findAllAsync() {
        // Queries synchronously and returns loaded results at once, unlike Realm, whose
        // findAllAsync queries on a background thread and gives results that stay empty until
        // loaded.
        return findAll();
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAllSorted(String field, Sort sort) {
        Comparator<Object> order = Comparator.comparing(o -> (Comparable<Object>) Store.get(o, field),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        return new RealmResults<>(realm, this, sort == Sort.DESCENDING ? order.reversed() : order);
    }

    public E findFirst() {
        List<E> found = matches();
        return found.isEmpty() ? null : found.get(0);
    }

    /** The largest value of the field, or null when nothing matches. */
    @SuppressWarnings("unchecked")
    public Number max(String field) {
        Number max = null;
        for (E o : matches()) {
            Number value = (Number) Store.get(o, field);
            if (value != null && (max == null || ((Comparable<Object>) value).compareTo(max) > 0)) {
                max = value;
            }
        }
        return max;
    }

    public long count() {
        return matches().size();
    }
}
