// Stands in for Realm's RealmResults: an in-memory stand-in; a live list of the objects a query matches.
package io.realm;

import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Re-runs its query when read after a commit. Results with change listeners on the main thread
 * change only when the listeners are called (as Realm does on a looper), so an adapter's count
 * never changes without notifyDataSetChanged.
 */
public class RealmResults<E extends RealmModel> extends AbstractList<E> implements OrderedRealmCollection<E> {
    final Realm realm;
    private final RealmQuery<E> query;
    private final Comparator<Object> order;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    private volatile List<E> data;
    private volatile long version;

    RealmResults(Realm realm, RealmQuery<E> query, Comparator<Object> order) {
        this.realm = realm;
        this.query = query;
        this.order = order;
        refresh();
    }

    private void refresh() {
        synchronized (Store.LOCK) {
            version = Store.version;
            List<E> found = query.matches();
            if (order != null) {
                found.sort(order);
            }
            data = found;
        }
    }

    private List<E> data() {
        if (version != Store.version && (listeners.isEmpty() || Looper.myLooper() != Looper.getMainLooper())) {
            refresh();
        }
        return data;
    }

    /** Called on the main looper after a commit: refreshes and tells the listeners if anything they see changed. */
    void notifyIfChanged(Set<Object> changed) {
        List<E> old = data;
        refresh();
        if (!old.equals(data) || !Collections.disjoint(data, changed)) {
            for (RealmChangeListener<RealmResults<E>> listener : listeners) {
                listener.onChange(this);
            }
        }
    }

    @Override
    public E get(int location) {
        return data().get(location);
    }

    @Override
    public int size() {
        return data().size();
    }

    public E first(E defaultValue) {
        List<E> current = data();
        return current.isEmpty() ? defaultValue : current.get(0);
    }

    public boolean deleteAllFromRealm() {
        List<E> current = new ArrayList<>(data());
        for (E o : current) {
            Store.delete(o);
        }
        return !current.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
        Store.watch(this, true);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            Store.watch(this, false);
        }
    }
}
