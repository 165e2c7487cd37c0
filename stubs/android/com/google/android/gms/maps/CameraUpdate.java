/*
 * Stand-in for Google Maps (com.google.android.gms:play-services-maps:18.2.0), written for this project
 * because no registry serves it. A map is a service: this stand-in draws no map, it only keeps the
 * markers and camera state the app sets. Only the members the app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move: the position it goes to. */
public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
