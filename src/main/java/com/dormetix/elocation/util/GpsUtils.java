/*
 * Thin wrappers over the system LocationManager, fetched afresh from the application context on
 * each call. They check the GPS provider, watch satellite status, and start or stop location
 * updates.
 */
package com.dormetix.elocation.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;

import com.dormetix.elocation.base.ELocationApp;

/**
 * 描述：GPS定位工具
 */
@SuppressLint("MissingPermission")
public class GpsUtils {

    public static LocationManager getLocationManager() {
        return (LocationManager) ELocationApp.getGlobalContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static boolean isOpenGps() {
        return getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void registerSatelliteCallback(GpsStatus.Listener listener) {
        getLocationManager().addGpsStatusListener(listener);
    }

    /**
     * Only removes a listener if it is the same instance passed to registerSatelliteCallback.
     */
    public static void unregisterSatelliteCallback(GpsStatus.Listener listener) {
        getLocationManager().removeGpsStatusListener(listener);
    }

    /**
     * The class annotation only silences lint. The caller must hold location permission, because
     * the platform throws SecurityException without it.
     */
    public static void startLocation(String provider, long minTime, float minDistance, LocationListener listener) {
        getLocationManager().requestLocationUpdates(provider, minTime, minDistance, listener);
    }

    /**
     * Stops every update registered with this listener; it must be the same instance passed to
     * startLocation.
     */
    public static void stopLocation(LocationListener listener) {
        getLocationManager().removeUpdates(listener);
    }
}
