// Stands in for Realm's Sort: an in-memory stand-in.
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
