/*
 * Carries a location report: alarm and status bit fields, a position in millionths of a degree,
 * elevation, speed in tenths of km/h, heading and a time string, followed by any number of extra
 * items, each with its own ID and length. Values are stored already scaled; this class does no
 * conversion itself.
 */
package com.dormetix.elocation.protocol.entity.send;

import com.dormetix.elocation.protocol.entity.PackageMsg;

import java.util.ArrayList;
import java.util.List;

/**
 * 位置信息汇报
 */
public class LocationUpLoadMsg extends PackageMsg {

    //报警标志
    private int warningFlagField;
    //状态
    private int statusField;
    //纬度(度 * 10^6)
    private float latitude;
    //经度(度 * 10^6)
    private float longitude;
    //高程(米)
    private int elevation;
    //速度(1/10 km/h)
    private float speed;
    //方向(0-359)
    private float direction;
    //时间 yyMMddHHmmss
    private String time;
    //位置附加信息项
    private List<AppendMsg> appendMessages = new ArrayList<>();

    public int getWarningFlagField() {
        return warningFlagField;
    }

    public void setWarningFlagField(int warningFlagField) {
        this.warningFlagField = warningFlagField;
    }

    public int getStatusField() {
        return statusField;
    }

    public void setStatusField(int statusField) {
        this.statusField = statusField;
    }

    public float getLatitude() {
        return latitude;
    }

    /**
     * Takes degrees times 10^6: 39.9 degrees is passed as 39900000.
     */
    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public int getElevation() {
        return elevation;
    }

    public void setElevation(int elevation) {
        this.elevation = elevation;
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * In tenths of km/h: 36 km/h is passed as 360.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getDirection() {
        return direction;
    }

    public void setDirection(float direction) {
        this.direction = direction;
    }

    public String getTime() {
        return time;
    }

    /**
     * Twelve digits in the form yyMMddHHmmss, two for each field.
     */
    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Returns the live list, so items are added to the message by calling add on it. It starts
     * empty and is never null.
     */
    public List<AppendMsg> getAppendMessages() {
        return appendMessages;
    }

    /**
     * 附加信息项：ID、长度、内容
     */
    public static class AppendMsg {
        private int msgId;
        private int msgLength;
        private byte[] msgBody;

        /**
         * The length is stored as given and is not compared with msgBody.length.
         */
        public AppendMsg(int msgId, int msgLength, byte[] msgBody) {
            this.msgId = msgId;
            this.msgLength = msgLength;
            this.msgBody = msgBody;
        }

        public int getMsgId() {
            return msgId;
        }

        public int getMsgLength() {
            return msgLength;
        }

        public byte[] getMsgBody() {
            return msgBody;
        }
    }
}
