/*
 * Stand-in for Google Maps (com.google.android.gms:play-services-maps:18.2.0), written for this project
 * because no registry serves it. A map is a service: this stand-in draws no map, it only keeps the
 * markers and camera state the app sets. Only the members the app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** Makes camera moves. */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }
}
