// Stands in for Realm's RealmObject: an in-memory stand-in; stored objects are kept by reference.
package io.realm;

public abstract class RealmObject implements RealmModel {
    /** Removes this object from the store and clears the links to it in other stored objects. */
    public final void deleteFromRealm() {
        Store.delete(this);
    }
}
