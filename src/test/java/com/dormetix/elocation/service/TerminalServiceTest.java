/*
 * Runs TerminalService against a TestPeer on the loopback address, with a config file pointing at
 * the peer's port, and drives it through the main looper. Fixes fed through the shadow
 * LocationManager and replies sent by the peer test several paths: registration, authentication,
 * live and cached uploads, heartbeats and text messages. They also test the refusal and failure
 * toasts and reconnection after link loss or a network change.
 */
package com.dormetix.elocation.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.dormetix.elocation.DeviceRun;
import com.dormetix.elocation.R;
import com.dormetix.elocation.TestPeer;
import com.dormetix.elocation.event.HeartbeatEvent;
import com.dormetix.elocation.local.LocationRepository;
import com.dormetix.elocation.local.config.ConfigFile;
import com.dormetix.elocation.local.config.ConfigRepository;
import com.dormetix.elocation.util.BitOperation;
import com.dormetix.elocation.util.HexStringUtils;

import io.netty.handler.timeout.IdleState;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TerminalServiceTest {

    private static final Charset GBK = Charset.forName("GBK");
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private TestPeer peer;
    private ServiceController<TerminalService> service;
    /**
     * Wall-clock time of the latest simulated fix, advanced one second per fix together with the
     * shadow system clock.
     */
    private long fixTime = System.currentTimeMillis();
    /**
     * Metres north of the base latitude reached so far; kept across feedFixes calls so positions
     * keep rising within a test.
     */
    private int north;

    @Before
    public void setUp() throws Exception {
        peer = new TestPeer();
        DeviceRun.prepareHost(app);
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.destroy();
        }
        peer.close();
        // EventBus sends nothing more to the main thread once a post of the link's threads is dropped with the looper
        TestPeer.idle(200);
    }

    private void startService(boolean withConfig) throws Exception {
        // The file is removed first so a test without config really has none.
        File file = new File(ConfigFile.PATH, "ELocation_custom.ini");
        file.getParentFile().mkdirs();
        file.delete();
        if (withConfig) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Points the service at this peer's port on the loopback address.
                out.write(("[network]\nhost=127.0.0.1\nport=" + peer.port() + "\n[account]\nphoneNumber=13800138000\n"
                        + "terminalId=T1\ncarNumber=京A12345\ninterval=1\n").getBytes("UTF-8"));
            }
        }
        service = Robolectric.buildService(TerminalService.class).create().startCommand(0, 1);
    }

    private static double latitude(int metres) {
        // Uses 111320 m per degree of latitude, so 550 m north gives 31.2304 + 0.00494.
        return 31.2304 + metres / 111320.0;
    }

    private static double uploadedLatitude(byte[] upload) {
        // Latitude sits at bytes 20–24, after the 12 header bytes and two 4-byte fields, in
        // millionths of a degree.
        return BitOperation.byteToInteger(Arrays.copyOfRange(upload, 20, 24)) / 1e6;
    }

    /** One fix a second, each step metres north of the one before. */
    private void feedFixes(int count, int step, float speed) {
        for (int i = 0; i < count; i++) {
            north += step;
            fixTime += 1000;
            // The shadow clock moves with the fix time, so each fix's elapsed realtime is one
            // second after the previous one.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(latitude(north));
            location.setLongitude(121.4737);
            location.setSpeed(speed);
            location.setAccuracy(5);
            location.setTime(fixTime);
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(location);
            // Location delivery runs through the main looper, so each fix is handled before the
            // next is made.
            shadowOf(app.getMainLooper()).idle();
        }
    }

    private void authenticate(String token) throws Exception {
        // Register reply with flow 0 and result 0 carrying the token, which the service must send
        // back in 0x0102.
        peer.send(0x8100, BitOperation.concatAll(new byte[]{0, 0, 0}, token.getBytes(GBK)));
        byte[] auth = peer.next(0x0102);
        // The token follows the 12-byte header of the authentication frame.
        assertEquals(token, new String(Arrays.copyOfRange(auth, 12, auth.length), GBK));
        // A common reply to 0x0102 with result 0 completes authentication.
        peer.send(0x8001, new byte[]{0, 1, 1, 2, 0});
    }

    private static String toast(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    private static void awaitToast(int resId) throws InterruptedException {
        TestPeer.await(toast(resId), () -> toast(resId).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void gpsOffAndMissingConfigShowToastsAndDoNotConnect() throws Exception {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        startService(false);

        // The last toast shown after idling must be the missing-config warning.
        TestPeer.idle(300);
        assertTrue(ShadowToast.showedToast(toast(R.string.gps_is_not_open)));
        assertEquals(toast(R.string.missing_config_file), ShadowToast.getTextOfLatestToast());
        assertEquals(0, peer.accepted);
    }

    @Test
    public void registersAuthenticatesUploadsCachesAndBeatsHeart() throws Exception {
        startService(true);
        byte[] register = peer.next(0x0100);
        // The BCD phone is at bytes 4–10. Terminal id starts at 41, after 12 header bytes and 29
        // bytes of province, city, manufacturer and type. The plate follows the colour byte at 48.
        assertEquals("013800138000", HexStringUtils.toHexString(Arrays.copyOfRange(register, 4, 10)));
        assertEquals("T100000", new String(Arrays.copyOfRange(register, 41, 48), "US-ASCII"));
        assertEquals("京A12345", new String(Arrays.copyOfRange(register, 49, register.length), GBK));

        // not authenticated yet: no heartbeat, the fix goes to the cache
        EventBus.getDefault().post(new HeartbeatEvent(IdleState.WRITER_IDLE));
        // Eleven fixes 50 m apart while unauthenticated: the test expects no frame and one cached
        // row.
        feedFixes(11, 50, 10);
        assertTrue(peer.frames.isEmpty());
        assertEquals(1, LocationRepository.getInstance().queryAllData().size());

        authenticate("tk9");
        byte[] resent = peer.next(0x0200);
        awaitToast(R.string.auth_success);
        // The resent cached fix is the last of the eleven, at 11 × 50 = 550 m north.
        assertEquals(latitude(550), uploadedLatitude(resent), 1e-5);
        assertEquals(121473700, BitOperation.byteToInteger(Arrays.copyOfRange(resent, 24, 28)), 8);
        TestPeer.await("the cache emptied", () -> LocationRepository.getInstance().queryAllData().isEmpty());

        // authenticated: 498 m further on (0.4 km in 1/10 km), sent at once with mileage (1/10 km) and satellites
        feedFixes(11, 50, 10);
        byte[] upload = peer.next(0x0200);
        assertEquals(latitude(1050), uploadedLatitude(upload), 1e-5);
        // Bytes 40–49 are the extra items after the 28 fixed bytes: item 01 with value 4, then
        // item 31 with value 0.
        assertEquals("01040000000" + "4" + "310100", HexStringUtils.toHexString(Arrays.copyOfRange(upload, 40, 49)));
        // The running mileage is kept in the config file and read back from there.
        assertEquals(498f, ConfigRepository.getConfigInfo().getMileage(), 1f);

        EventBus.getDefault().post(new HeartbeatEvent(IdleState.WRITER_IDLE));
        // Once authenticated, a writer-idle event yields a heartbeat frame.
        peer.next(0x0002);

        // Text message with flag byte 0x08; the service logs it under its own tag.
        peer.send(0x8300, BitOperation.concatAll(new byte[]{0x08}, "前方路口左转".getBytes(GBK)));
        TestPeer.await("the text logged",
                () -> ShadowLog.getLogsForTag("TerminalService").stream().anyMatch(l -> l.msg.endsWith("前方路口左转")));
    }

    @Test
    public void filterJudgesEachGroupOfTenAlone() throws Exception {
        startService(true);
        peer.next(0x0100);
        authenticate("tk9");
        awaitToast(R.string.auth_success);
        // two groups standing still: the first fix, then the same place again
        feedFixes(22, 0, 0);
        peer.next(0x0200);
        peer.next(0x0200);
        // driving off, 50 m a fix: the group's own counts, not the stops before, decide
        feedFixes(11, 50, 10);
        // Expected at 500 m, not at the 550 m of the last fix.
        assertEquals(latitude(500), uploadedLatitude(peer.next(0x0200)), 1e-5);
    }

    @Test
    public void refusalsAndAuthFailuresShowTheirToasts() throws Exception {
        startService(true);
        peer.next(0x0100);
        int[] refusals = {R.string.register_car_already_registered, R.string.register_car_not_fount,
                R.string.register_terminal_already_registered, R.string.register_terminal_not_fount};
        for (int code = 1; code <= 4; code++) {
            // Register reply result codes 1 to 4 each map to their own refusal toast, in the order
            // of the array.
            peer.send(0x8100, new byte[]{0, 0, (byte) code});
            awaitToast(refusals[code - 1]);
        }
        int[] authFailures = {R.string.auth_fail, R.string.msg_error, R.string.unsupported};
        for (int code = 1; code <= 3; code++) {
            // A common reply to 0x0102 with results 1 to 3 gives the three authentication failure
            // toasts in order.
            peer.send(0x8001, new byte[]{0, 1, 1, 2, (byte) code});
            awaitToast(authFailures[code - 1]);
        }
    }

    @Test
    public void reconnectsAfterLinkLossFollowsNetworkAndClosesOnDestroy() throws Exception {
        startService(true);
        peer.next(0x0100);

        peer.drop();
        // Dropping the socket from the peer side closes the link in the service, which shows this
        // toast before connecting again.
        awaitToast(R.string.connect_closed);
        peer.next(0x0100); // reconnected after 5 s
        assertEquals(2, peer.accepted);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // A disconnected-network broadcast makes the service shut the link, which is the peer's
        // second close.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestPeer.await("the link shut", () -> peer.closed == 2);

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        peer.next(0x0100);
        assertEquals(3, peer.accepted);

        service.destroy();
        // Cleared so that tearDown does not destroy the service twice.
        service = null;
        // Destroying the service closes the link, the third close the peer sees.
        TestPeer.await("the link closed", () -> peer.closed == 3);
    }
}
