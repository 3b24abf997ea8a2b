/*
 * Stand-in for the phone's GpsStatus API (a Robolectric shadow, compiled as test code). Android keeps
 * LocationManager.addGpsStatusListener for apps that target SDK 30 or lower, as this one does (28);
 * Robolectric refuses it on every SDK above 30. This shadow keeps Robolectric's LocationManager and only
 * takes the listeners again; it simulates no satellites.
 */
package com.dormetix.elocation.stubs;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class GpsStatusLocationManager extends ShadowLocationManager {

    private final Set<GpsStatus.Listener> listeners = new HashSet<>();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return listeners.add(listener) || true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        listeners.remove(listener);
    }
}
