// Stand-in for Google Play services' Projection: Web Mercator (256 dp tiles) with the camera target at the centre of
// the map view less its padding.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final View view;
    private final CameraPosition camera;
    private final int[] padding;

    Projection(View view, CameraPosition camera, int[] padding) {
        this.view = view;
        this.camera = camera;
        this.padding = padding;
    }

    public Point toScreenLocation(LatLng p) {
        double scale = 256 * Math.pow(2, camera.zoom) * view.getResources().getDisplayMetrics().density;
        int cx = (view.getWidth() + padding[0] - padding[2]) / 2;
        int cy = (view.getHeight() + padding[1] - padding[3]) / 2;
        return new Point((int) Math.round(cx + (p.longitude - camera.target.longitude) / 360 * scale),
                (int) Math.round(cy + (y(p.latitude) - y(camera.target.latitude)) * scale));
    }

    private static double y(double latitude) {
        double s = Math.sin(Math.toRadians(latitude));
        return -Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }
}
