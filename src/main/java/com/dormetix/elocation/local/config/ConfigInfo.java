/*
 * Holds the settings read from the ELocation_custom.ini file: server host and port, the terminal's
 * phone number, ID and car number, the upload interval in seconds and the running mileage in
 * meters. It is a plain holder with no checks of its own, so fields never set stay null or zero.
 */
package com.dormetix.elocation.local.config;

/**
 * 描述：配置文件 ELocation_custom.ini 的内容
 */
public class ConfigInfo {

    private String serverHost;
    private int serverPort;
    private String phoneNumber;
    private String terminalId;
    private String carNumber;
    //上传间隔(秒)
    private int interval;
    //累计里程(米)
    private float mileage;

    public String getServerHost() {
        return serverHost;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public float getMileage() {
        return mileage;
    }

    public void setMileage(float mileage) {
        this.mileage = mileage;
    }
}
