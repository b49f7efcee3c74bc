// Stand-in for Play Services' BitmapDescriptor: keeps the drawable resource id (field resId).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resId;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }
}
