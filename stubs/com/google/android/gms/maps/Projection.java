/*
 * Stand-in for the Google Maps SDK's Projection: the region that the stand-in map's screen shows
 * around the camera's target, in Web Mercator, where the world is 256 dp wide at zoom 0.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public VisibleRegion getVisibleRegion() {
        double world = 256 * Math.pow(2, camera.zoom);
        double x = (camera.target.longitude + 180) / 360 * world;
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        LatLng southwest = toLatLng(x - width / 2.0, y + height / 2.0, world);
        LatLng northeast = toLatLng(x + width / 2.0, y - height / 2.0, world);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    private static LatLng toLatLng(double x, double y, double world) {
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
        return new LatLng(latitude, x / world * 360 - 180);
    }
}
