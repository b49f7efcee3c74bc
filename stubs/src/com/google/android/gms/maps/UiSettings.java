// Stand-in for Play Services' UiSettings: keeps the compass flag.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean compassEnabled;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
