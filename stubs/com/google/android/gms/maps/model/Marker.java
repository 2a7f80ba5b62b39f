// Stand-in for Google Play services' Marker: keeps what the code sets; showInfoWindow asks the map's InfoWindowAdapter
// for the window (GoogleMap.infoWindow); remove() takes it off its GoogleMap.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private boolean draggable;
    private final boolean flat;
    private boolean visible;
    private float rotation;
    private Object tag;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        icon = options.icon;
        draggable = options.draggable;
        flat = options.flat;
        visible = options.visible;
        rotation = options.rotation;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public boolean isFlat() {
        return flat;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /** The stand-in draws nothing, so the anchor is not kept. */
    public void setAnchor(float u, float v) {
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Play services shows an info window only for a visible marker, and uses its default window
     * when there is no adapter or the adapter returns null for both; this stub marks any marker as
     * shown and may leave infoWindow null.
     */
    public void showInfoWindow() {
        map.infoWindowMarker = this;
        GoogleMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
        View window = adapter == null ? null : adapter.getInfoWindow(this);
        map.infoWindow = window != null || adapter == null ? window : adapter.getInfoContents(this);
    }

    public boolean isInfoWindowShown() {
        return map.infoWindowMarker == this;
    }

    public void remove() {
        map.markers.remove(this);
        if (map.infoWindowMarker == this) map.infoWindowMarker = null;
    }
}
