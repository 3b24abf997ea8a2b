/*
 * Holds one location fix. As a LitePal model each field is a column of the local cache table, and
 * the same object is posted on EventBus, where HomeActivity reads it to fill its screen.
 */
package com.dormetix.elocation.event;

import org.litepal.crud.LitePalSupport;

/**
 * 描述：定位信息，也是本地缓存的数据表
 */
public class LocationEvent extends LitePalSupport {

    /**
     * Has a getter but no setter, so this code never assigns it; LitePal fills it in for stored
     * rows.
     */
    private long id;
    private double longitude;
    private double latitude;
    private int elevation;
    /**
     * HomeActivity passes this straight to new Date, so it is milliseconds since the epoch.
     */
    private long time;
    /**
     * HomeActivity multiplies this by 3.6 for display, so it is read as meters per second: 10
     * shows as 36.
     */
    private float speed;
    private float direction;
    private float accuracy;
    /**
     * HomeActivity divides this by 1000 for display, so it is read as meters: 12345 shows as
     * 12.345.
     */
    private float mileage;
    private int satellitesCount;

    public long getId() {
        return id;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public int getElevation() {
        return elevation;
    }

    public void setElevation(int elevation) {
        this.elevation = elevation;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getDirection() {
        return direction;
    }

    public void setDirection(float direction) {
        this.direction = direction;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public float getMileage() {
        return mileage;
    }

    public void setMileage(float mileage) {
        this.mileage = mileage;
    }

    public int getSatellitesCount() {
        return satellitesCount;
    }

    public void setSatellitesCount(int satellitesCount) {
        this.satellitesCount = satellitesCount;
    }
}
