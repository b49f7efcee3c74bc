// Stands in for Realm's OrderedRealmCollection: an in-memory stand-in.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E extends RealmModel> extends List<E> {
}
