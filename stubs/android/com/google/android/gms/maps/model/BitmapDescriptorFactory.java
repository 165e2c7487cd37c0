/*
 * Stand-in for Google Maps (com.google.android.gms:play-services-maps:18.2.0), written for this project
 * because no registry serves it. A map is a service: this stand-in draws no map, it only keeps the
 * markers and camera state the app sets. Only the members the app calls.
 */
package com.google.android.gms.maps.model;

/** Makes marker icons. */
public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
