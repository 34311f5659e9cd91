// Plain stand-in for com.google.android.gms.maps.Projection (Google Maps Android API), written for
// this project, with only the members the app calls.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A snapshot of the camera and the view size, as the real one is: Web Mercator, a world 256 dp
 * wide at zoom 0 and twice as wide per zoom level, centred on the camera target.
 */
public final class Projection {
    private final double worldSize;
    private final double centreX;
    private final double centreY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.worldSize = 256.0 * Math.pow(2.0, camera.zoom) * density;
        this.centreX = worldX(camera.target.longitude);
        this.centreY = worldY(camera.target.latitude);
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centreX + (point.x - width / 2.0);
        double y = centreY + (point.y - height / 2.0);
        double longitude = x / worldSize * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / worldSize))));
        return new LatLng(latitude, longitude);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - centreX;
        // The nearest copy of the world, as the map wraps round horizontally.
        dx -= worldSize * Math.floor(dx / worldSize + 0.5);
        double dy = worldY(location.latitude) - centreY;
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return (0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * worldSize;
    }
}
