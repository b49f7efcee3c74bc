// Stands in for Realm's RealmList: an in-memory stand-in; a plain list of stored objects.
package io.realm;

import java.util.ArrayList;

public class RealmList<E extends RealmModel> extends ArrayList<E> {
}
