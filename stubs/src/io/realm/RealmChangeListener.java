// Stands in for Realm's RealmChangeListener: an in-memory stand-in.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T element);
}
