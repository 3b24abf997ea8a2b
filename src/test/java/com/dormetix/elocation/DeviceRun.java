/*
 * Runs the whole app inside Robolectric as if on a phone, driven by a text script. It copies the
 * configuration file into place, prepares the host, brings up HomeActivity and then executes the
 * script line by line. Between steps, pump runs the main looper, starts any services the app asked
 * for and prints new toasts. At the end it prints the home screen's text views and destroys the
 * services and the activity.
 */
package com.dormetix.elocation;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.widget.TextView;

import com.dormetix.elocation.home.HomeActivity;
import com.dormetix.elocation.local.config.ConfigFile;
import com.dormetix.elocation.service.FetchAddressIntentService;
import com.dormetix.elocation.service.TerminalService;

import java.io.File;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a phone, for a user to run the app on Robolectric:
 * mvn -q test -Dtest=DeviceRun -Drun.config=FILE -Drun.script=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRun {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Every TerminalService started through pump, kept so each can be destroyed at the end of run.
     */
    private final List<ServiceController<TerminalService>> services = new ArrayList<>();
    /**
     * How many toasts have been printed so far, so that pump prints only new ones.
     */
    private int toastsShown;
    /**
     * Incremented for each TerminalService start command, so each start gets a new ID.
     */
    private int startId;

    /**
     * What a phone gives the app: its permissions granted, the GPS on, the silent sound known to the media
     * player. The sound is given an hour's length: Robolectric's player piles up work at each loop of a short
     * looping sound, and the looper slows down more at each one.
     */
    public static void prepareHost(Application app) {
        // With these granted, HomeActivity's permission check passes and it starts TerminalService
        // from onCreate without asking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.mute),
                new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    @Test
    public void run() throws Exception {
        // Copied before the activity is built, so the file is in place before any service starts;
        // an existing file is overwritten.
        File config = new File(ConfigFile.PATH, "ELocation_custom.ini");
        config.getParentFile().mkdirs();
        Files.copy(Paths.get(System.getProperty("run.config")), config.toPath(), StandardCopyOption.REPLACE_EXISTING);
        prepareHost(app);
        // Sends android.util.Log output, and therefore Logger's output, to standard out.
        ShadowLog.stream = System.out;

        // setup creates, starts and resumes the activity; the half-second pump lets it start its
        // service.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        pump(500);
        // Fix times start at the current wall clock and step by exactly one second per fix line,
        // however long pumping really took: three fixes get this time plus 1000, 2000 and 3000.
        long time = System.currentTimeMillis();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("run.script")), StandardCharsets.UTF_8)) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // "wait 5" pumps for five seconds of real time.
            if (line.startsWith("wait ")) {
                pump(Long.parseLong(line.substring(5).trim()) * 1000);
            } else if (line.startsWith("gps ")) {
                // Any line not ending in on, such as "gps off", turns the provider off.
                shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, line.endsWith("on"));
                pump(200);
            } else if (line.startsWith("network ")) {
                boolean on = line.endsWith("on");
                // The connectivity service is given a Wi-Fi network in the chosen state before the
                // broadcast, so the receiver reads the new state.
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                        ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                pump(200);
            } else {
                time += 1000;
                // Advancing the system clock with the fix time also moves the elapsed-realtime
                // stamp set in fix one second further for each fix.
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
                shadowOf(locationManager).simulateLocation(fix(line.split(","), time));
                pump(1000);
            }
        }

        HomeActivity activity = home.get();
        for (int id : new int[]{R.id.tv_gps, R.id.tv_latitude, R.id.tv_longitude, R.id.tv_speed, R.id.tv_mileage,
                R.id.tv_time, R.id.tv_address}) {
            System.out.println("[home] " + ((TextView) activity.findViewById(id)).getText());
        }
        // The services are destroyed before the activity.
        for (ServiceController<TerminalService> service : services) {
            service.destroy();
        }
        home.destroy();
        pump(500);
    }

    /** A GPS fix: lat,lon[,altitude,speed,bearing,accuracy]. */
    private static Location fix(String[] values, long time) {
        // Missing fields get defaults: "39.9,116.4,50" has altitude 50, speed and bearing 0, and
        // accuracy 5.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(values[0].trim()));
        location.setLongitude(Double.parseDouble(values[1].trim()));
        location.setAltitude(values.length > 2 ? Double.parseDouble(values[2].trim()) : 0);
        location.setSpeed(values.length > 3 ? Float.parseFloat(values[3].trim()) : 0);
        location.setBearing(values.length > 4 ? Float.parseFloat(values[4].trim()) : 0);
        location.setAccuracy(values.length > 5 ? Float.parseFloat(values[5].trim()) : 5);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Runs the main looper for a while, starting the services the app asks for and showing its toasts. */
    private void pump(long millis) throws InterruptedException {
        // Measured in wall-clock time; the do-while makes even a zero wait do one pass.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(app.getMainLooper()).idle();
            // Intents for other services are taken from the queue and dropped.
            // FetchAddressIntentService is created, run on its intent and destroyed at once, while
            // each TerminalService is created, started and kept.
            for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
                if (FetchAddressIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                    Robolectric.buildIntentService(FetchAddressIntentService.class, intent).create().handleIntent().destroy();
                } else if (TerminalService.class.getName().equals(intent.getComponent().getClassName())) {
                    services.add(Robolectric.buildService(TerminalService.class, intent).create().startCommand(0, ++startId));
                }
            }
            List<android.widget.Toast> toasts = shadowOf(app).getShownToasts();
            for (; toastsShown < toasts.size(); toastsShown++) {
                // The text is read by reflection from the field named text on the toast's shadow.
                System.out.println("[toast] " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsShown)), "text"));
            }
            // The sleep gives threads other than the main looper real time to run between passes.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }
}
