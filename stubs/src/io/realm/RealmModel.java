// Stands in for Realm's RealmModel: an in-memory stand-in; a marker for stored classes.
package io.realm;

public interface RealmModel {
}
