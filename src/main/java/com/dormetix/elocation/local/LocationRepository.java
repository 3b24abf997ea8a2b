/*
 * Keeps a capped local table of location events through LitePal, storing each new event with a
 * running mileage total and giving callers the stored rows to upload or remove.
 */
package com.dormetix.elocation.local;

import com.dormetix.elocation.event.LocationEvent;

import java.util.List;

import org.litepal.LitePal;

public class LocationRepository {

    private static LocationRepository INSTANCE = null;

    private LocationRepository() {
    }

    public static LocationRepository getInstance() {
        if (INSTANCE == null) {
            synchronized (LocationRepository.class) {
                if (INSTANCE == null) {
                    INSTANCE = new LocationRepository();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Before saving, the event's mileage is added to the last stored row's, so rows hold a running
     * total: last 1200, new 50, saved 1250; with no stored row the event's own value stays. At
     * 3000 or more rows the first row is deleted first.
     */
    public void addData(LocationEvent event) {
        int size = LitePal.findAll(LocationEvent.class).size();
        if (size < 3000) {
            LocationEvent locationEvent = LitePal.findLast(LocationEvent.class);

            if (locationEvent != null)
                event.setMileage(locationEvent.getMileage() + event.getMileage());

            event.save();
        } else {
            LitePal.delete(LocationEvent.class, LitePal.findFirst(LocationEvent.class).getId());
            LocationEvent locationEvent = LitePal.findLast(LocationEvent.class);

            if (locationEvent != null)
                event.setMileage(locationEvent.getMileage() + event.getMileage());

            event.save();
        }
    }

    public void deleteData(LocationEvent event) {
        if (event != null)
            LitePal.delete(LocationEvent.class, event.getId());
    }

    public List<LocationEvent> queryAllData() {
        return LitePal.findAll(LocationEvent.class);
    }
}
