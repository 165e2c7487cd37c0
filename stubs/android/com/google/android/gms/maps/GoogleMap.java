/*
 * Stand-in for Google Maps (com.google.android.gms:play-services-maps:18.2.0), written for this project
 * because no registry serves it. A map is a service: this stand-in draws no map, it only keeps the
 * markers and camera state the app sets. Only the members the app calls.
 */
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map model without a map: markers and the camera position are kept, a camera move is reported
 * to the camera-change listener; no location is ever reported.
 */
public final class GoogleMap {
    /** Told when the user's location changes (never, in this stand-in). */
    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    /** Told after the camera moved. */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera;
    private boolean myLocationEnabled;
    private OnMyLocationChangeListener myLocationListener;
    private OnCameraChangeListener cameraListener;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options);
        markers.add(m);
        return m;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        if (cameraListener != null) cameraListener.onCameraChange(camera);
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }
}
