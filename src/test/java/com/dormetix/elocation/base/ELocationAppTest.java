/*
 * Checks that the manifest's application class starts with CrashHandler as the default uncaught
 * exception handler and a working location database. It also checks that the crash handler logs a
 * crash before passing it on to the handler that was in place before init.
 */
package com.dormetix.elocation.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.dormetix.elocation.event.LocationEvent;
import com.dormetix.elocation.local.LocationRepository;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ELocationAppTest {

    @Test
    public void startsFromManifestWithDatabaseAndCrashHandler() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ELocationApp);
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        LocationEvent event = new LocationEvent();
        event.setMileage(5f);
        // On the fresh database one add yields exactly one row, which shows the repository's
        // tables exist after startup.
        LocationRepository.getInstance().addData(event);
        assertEquals(1, LocationRepository.getInstance().queryAllData().size());
    }

    @Test
    public void crashHandlerLogsAndHandsOn() {
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // Set before init so the crash handler finds it as the previous default and must pass the
        // exception on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
        CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
        RuntimeException crash = new RuntimeException("boom");

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, handedOn.get());
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("CrashHandler").get(0);
        assertEquals(Log.ERROR, item.type);
        assertSame(crash, item.throwable);
    }
}
