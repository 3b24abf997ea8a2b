/*
 * Checks local storage: a configuration saved through ConfigRepository reads back value for value,
 * and a missing config file loads as null. The location cache stores a running mileage total and
 * keeps at most 3000 rows by dropping the oldest.
 */
package com.dormetix.elocation.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import com.dormetix.elocation.event.LocationEvent;
import com.dormetix.elocation.local.config.ConfigFile;
import com.dormetix.elocation.local.config.ConfigInfo;
import com.dormetix.elocation.local.config.ConfigRepository;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    @Test
    public void configSavedThenLoadedKeepsEveryValueAndMissingFileGivesNull() {
        File file = new File(ConfigFile.PATH, "ELocation_custom.ini");
        file.getParentFile().mkdirs();
        // Removes any file left by an earlier test so the null case holds.
        file.delete();
        assertNull(ConfigRepository.getConfigInfo());

        ConfigInfo info = new ConfigInfo();
        info.setServerHost("127.0.0.1");
        info.setServerPort(6808);
        info.setPhoneNumber("13800138000");
        info.setTerminalId("T1");
        info.setCarNumber("京A12345");
        info.setInterval(10);
        info.setMileage(1234.5f);
        ConfigRepository.saveConfigInfo(info);

        ConfigInfo loaded = ConfigRepository.getConfigInfo();
        assertEquals("127.0.0.1", loaded.getServerHost());
        assertEquals(6808, loaded.getServerPort());
        assertEquals("13800138000", loaded.getPhoneNumber());
        assertEquals("T1", loaded.getTerminalId());
        assertEquals("京A12345", loaded.getCarNumber());
        assertEquals(10, loaded.getInterval());
        assertEquals(1234.5f, loaded.getMileage(), 0f);
    }

    private static LocationEvent event(float mileage) {
        LocationEvent event = new LocationEvent();
        event.setMileage(mileage);
        return event;
    }

    @Test
    public void cacheAddsUpMileageAndDropsTheOldestPast3000() {
        LocationRepository repository = LocationRepository.getInstance();
        repository.addData(event(10));
        repository.addData(event(5));
        // Stored mileage is cumulative: adding 10 then 5 gives 15 on the second row.
        assertEquals(15f, repository.queryAllData().get(1).getMileage(), 0f);
        long oldest = repository.queryAllData().get(0).getId();

        // Fills the repository's table straight through SQLite with 2998 rows of mileage 20 in one
        // transaction, bringing it to exactly 3000 rows without going through addData.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("litepal.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.beginTransaction();
        for (int i = 0; i < 2998; i++) {
            db.execSQL("INSERT INTO LocationEvent (mileage) VALUES (?)", new Object[]{20});
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        // The 3001st row forces the oldest out: the count stays 3000, the first id moves up by
        // one, and the new row holds 20 + 1 = 21, built on the last raw row.
        repository.addData(event(1));
        List<LocationEvent> all = repository.queryAllData();
        assertEquals(3000, all.size());
        assertEquals(oldest + 1, all.get(0).getId());
        assertEquals(21f, all.get(2999).getMileage(), 0f);

        // The deleted row is not replaced, so the count drops to 2999.
        repository.deleteData(all.get(2999));
        assertEquals(2999, repository.queryAllData().size());
    }
}
