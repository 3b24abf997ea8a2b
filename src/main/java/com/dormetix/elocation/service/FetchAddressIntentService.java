/*
 * Reverse-geocodes one latitude/longitude pair taken from the intent extras into a single address
 * string and reports it through the ResultReceiver passed in the same intent. onHandleIntent asks
 * Geocoder for at most one match. On success it sends result code 0 with the address lines joined
 * by the platform line separator. Otherwise it sends code 1 with an error message. Both travel
 * under the "address_result" key.
 */
package com.dormetix.elocation.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dormetix.elocation.R;
import com.dormetix.elocation.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {


    protected ResultReceiver mReceiver;

    public FetchAddressIntentService() {
        super(null);
    }

    public FetchAddressIntentService(String reverseGeoCodeService) {
        super(reverseGeoCodeService);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());

        String errorMessage = "";
        // A missing "latitude" or "longitude" extra becomes 0.0 rather than failing, so a bare
        // intent is geocoded at coordinates 0,0.
        double latitude = intent.getDoubleExtra("latitude", 0.0);
        double longitude = intent.getDoubleExtra("longitude", 0.0);
        mReceiver = intent.getParcelableExtra("receiver");

        List<Address> addresses = null;

        try {
            addresses = geocoder.getFromLocation(
                    latitude,
                    longitude, 1);

        } catch (IOException ioException) {
            errorMessage = getString(R.string.service_not_available);
            Logger.e("FetchAddressIntentService", errorMessage, ioException);
        } catch (IllegalArgumentException illegalArgumentException) {
            errorMessage = getString(R.string.invalid_lat_long_used);
            Logger.e("FetchAddressIntentService",errorMessage + ". " +
                    "Lat = " + latitude +
                    ", Lon = " + longitude, illegalArgumentException);
        }
        // The catches above leave addresses null. An empty list means no match, and it is the only
        // case still without a message, so the generic fetch-failure text is used.
        if (addresses == null || addresses.size() == 0) {
            if (errorMessage.isEmpty()) {
                errorMessage = getString(R.string.address_fetch_fail);
                Logger.e("FetchAddressIntentService",errorMessage);
            }
            deliverResultToReceiver(1, errorMessage);
        } else {
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<String>();

            // getMaxAddressLineIndex is inclusive, so an address whose highest index is 2 yields
            // three lines.
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                addressFragments.add(address.getAddressLine(i));
            }
            deliverResultToReceiver(0,
                    TextUtils.join(System.getProperty("line.separator"),
                            addressFragments));
        }
    }

    private void deliverResultToReceiver(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("address_result", message);
        // mReceiver comes from the "receiver" extra; without one the result is built but never
        // sent.
        if(null!=mReceiver){
            mReceiver.send(resultCode,bundle);
        }

    }
}
