/*
 * Runs FetchAddressIntentService directly with coordinates and a ResultReceiver, and checks the
 * result code and text it sends back. A success gives code 0 with the nearest address. A failed
 * lookup or an out-of-range latitude gives code 1 with an error string.
 */
package com.dormetix.elocation.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dormetix.elocation.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FetchAddressIntentServiceTest {

    private int resultCode = -1;
    private String result;

    private void fetch(double latitude, double longitude) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FetchAddressIntentService.class);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        // A ResultReceiver with no Handler runs onReceiveResult on the sending thread, so the
        // fields are set by the time handleIntent returns.
        intent.putExtra("receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                resultCode = code;
                result = data.getString("address_result");
            }
        });
        Robolectric.buildIntentService(FetchAddressIntentService.class, intent).create().handleIntent();
    }

    @Test
    public void sendsTheNearestPlaceOrNotFound() {
        fetch(31.2398, 121.4990);
        assertEquals(0, resultCode);
        assertEquals("上海市浦东新区陆家嘴环路1000号", result);

        // Coordinates 0, 0 are expected to find no address, giving code 1 with the not-found text.
        fetch(0, 0);
        assertEquals(1, resultCode);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.address_fetch_fail), result);
    }

    @Test
    public void logsAndSendsALatitudeOutOfRange() {
        // 91 lies past the ±90 latitude range; the service logs an IllegalArgumentException under
        // its tag and replies with code 1.
        fetch(91, 121.4737);
        assertEquals(1, resultCode);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.invalid_lat_long_used), result);
        assertTrue(ShadowLog.getLogsForTag("FetchAddressIntentService").get(0).throwable instanceof IllegalArgumentException);
    }
}
