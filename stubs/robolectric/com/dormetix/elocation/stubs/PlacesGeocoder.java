/*
 * Stand-in for the phone's geocoding backend, which Robolectric lacks (a Robolectric shadow of
 * android.location.Geocoder, compiled as test code). getFromLocation answers with the nearest place of
 * stubs/places.csv ("latitude,longitude,address" a line) within 5 km, an empty list when none is that
 * near, and IllegalArgumentException for a latitude or longitude out of range, as Android does.
 */
package com.dormetix.elocation.stubs;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class PlacesGeocoder {

    private static final float MAX_DISTANCE = 5000;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        if (latitude < -90 || latitude > 90) {
            throw new IllegalArgumentException("latitude == " + latitude);
        }
        if (longitude < -180 || longitude > 180) {
            throw new IllegalArgumentException("longitude == " + longitude);
        }
        Address nearest = null;
        float nearestDistance = MAX_DISTANCE;
        float[] distance = new float[1];
        for (String line : Files.readAllLines(Paths.get("stubs/places.csv"), StandardCharsets.UTF_8)) {
            String[] fields = line.split(",", 3);
            if (fields.length < 3 || line.startsWith("#")) {
                continue;
            }
            double placeLatitude = Double.parseDouble(fields[0]);
            double placeLongitude = Double.parseDouble(fields[1]);
            Location.distanceBetween(latitude, longitude, placeLatitude, placeLongitude, distance);
            if (distance[0] <= nearestDistance) {
                nearestDistance = distance[0];
                nearest = new Address(Locale.getDefault());
                nearest.setLatitude(placeLatitude);
                nearest.setLongitude(placeLongitude);
                nearest.setAddressLine(0, fields[2].trim());
            }
        }
        List<Address> addresses = new ArrayList<>();
        if (nearest != null && maxResults > 0) {
            addresses.add(nearest);
        }
        return addresses;
    }
}
