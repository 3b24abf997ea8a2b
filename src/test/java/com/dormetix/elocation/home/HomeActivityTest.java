/*
 * Drives HomeActivity under Robolectric. Without granted permissions it only asks for them, and it
 * starts TerminalService once the permission result arrives; with them granted it starts the
 * service during setup. Posted LocationEvent and ProviderStatus events, delivered on the main
 * looper, update the text views. A posted fix also starts FetchAddressIntentService, whose reply
 * fills the address view.
 */
package com.dormetix.elocation.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.dormetix.elocation.R;
import com.dormetix.elocation.event.LocationEvent;
import com.dormetix.elocation.event.ProviderStatus;
import com.dormetix.elocation.service.FetchAddressIntentService;
import com.dormetix.elocation.service.TerminalService;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(HomeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startsTheServiceOncePermissionsAreGranted() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        // Nothing is granted yet, so setup must only request permissions, not start the service.
        assertNull(shadowOf(app).getNextStartedService());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;

        shadowOf(app).grantPermissions(asked);
        // The shadow grant and this callback, with request code 1 and one grant per permission
        // asked, together make the activity start the service.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        assertEquals(TerminalService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        controller.destroy();
    }

    @Test
    public void showsPostedFixItsAddressAndGpsState() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        // Discards the TerminalService start from setup so that the next started service read
        // below is the address fetch.
        shadowOf(app).getNextStartedService();

        LocationEvent event = new LocationEvent();
        event.setLatitude(31.2304);
        event.setLongitude(121.4737);
        event.setSpeed(10);
        event.setMileage(1500);
        EventBus.getDefault().post(event);
        EventBus.getDefault().post(new ProviderStatus(0));
        // EventBus delivers to the activity through the main looper, so the views change only
        // after idling it.
        shadowOf(app.getMainLooper()).idle();

        assertEquals(app.getString(R.string.home_latitude, "31.2304"), text(activity, R.id.tv_latitude));
        assertEquals(app.getString(R.string.home_longitude, "121.4737"), text(activity, R.id.tv_longitude));
        // Speed 10 m/s shows as 36 km/h (10 × 3.6), and mileage 1500 m shows as 1.5 km.
        assertEquals(app.getString(R.string.home_speed, 36f), text(activity, R.id.tv_speed));
        assertEquals(app.getString(R.string.home_mileage, 1.5f), text(activity, R.id.tv_mileage));
        // ProviderStatus(0) is shown as GPS off.
        assertEquals(app.getString(R.string.home_gps_off), text(activity, R.id.tv_gps));

        Intent fetch = shadowOf(app).getNextStartedService();
        assertEquals(FetchAddressIntentService.class.getName(), fetch.getComponent().getClassName());
        assertEquals(31.2304, fetch.getDoubleExtra("latitude", 0), 0);
        // Runs the fetch intent by hand; its reply reaches the activity through the main looper,
        // hence the second idle.
        Robolectric.buildIntentService(FetchAddressIntentService.class, fetch).create().handleIntent();
        shadowOf(app.getMainLooper()).idle();
        assertEquals(app.getString(R.string.home_address, "上海市黄浦区人民大道200号"), text(activity, R.id.tv_address));
        controller.destroy();
    }
}
