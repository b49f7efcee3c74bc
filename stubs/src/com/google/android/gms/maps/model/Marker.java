// Stand-in for Play Services' Marker: plain state (fields position, icon, draggable, visible,
// title, snippet, infoWindowShown) held in its GoogleMap's marker list until remove().
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    LatLng position;
    BitmapDescriptor icon;
    boolean draggable;
    boolean visible;
    String title;
    String snippet;
    boolean infoWindowShown;

    /** Made by the stand-in GoogleMap.addMarker, which passes its marker list. */
    public Marker(MarkerOptions o, List<Marker> owner) {
        this.owner = owner;
        position = o.position;
        icon = o.icon;
        draggable = o.draggable;
        visible = o.visible;
        owner.add(this);
    }

    public void remove() {
        owner.remove(this);
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }
}
