// Stands in for Realm's Realm: an in-memory stand-in; every instance is a handle on the one store of the process.
package io.realm;

import android.content.Context;

public class Realm {
    public interface Transaction {
        void execute(Realm realm);
    }

    volatile boolean closed;

    public static void init(Context context) {
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    /** Runs the transaction under the store lock; on failure the store is rolled back and the error rethrown. */
    public void executeTransaction(Transaction transaction) {
        Store.transact(this, transaction);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        return Store.create(clazz);
    }

    public void insert(RealmModel object) {
        Store.insert(object, false);
    }

    public void insertOrUpdate(RealmModel object) {
        Store.insert(object, true);
    }

    public void delete(Class<? extends RealmModel> clazz) {
        Store.deleteAll(clazz);
    }

    /** Results of this handle get no more change notifications; objects stay usable. */
    public void close() {
        closed = true;
    }
}
