// Stands in for Realm's RealmConfiguration: an in-memory stand-in; there is one store per process, so nothing is configured.
package io.realm;

public class RealmConfiguration {
    public static class Builder {
        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
