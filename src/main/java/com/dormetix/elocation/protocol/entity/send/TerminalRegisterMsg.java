/*
 * Carries the fields of a terminal registration: province and city area IDs, manufacturer ID,
 * terminal model and ID, and the license plate with its color code. It stores whatever callers
 * set, with no length or range checks of its own.
 */
package com.dormetix.elocation.protocol.entity.send;

import com.dormetix.elocation.protocol.entity.PackageMsg;

/**
 * 终端注册
 */
public class TerminalRegisterMsg extends PackageMsg {

    //省域ID
    private int provinceId;
    //市县域ID
    private int cityId;
    //制造商ID
    private String manufacturerId;
    //终端型号
    private String terminalType;
    //终端ID
    private String terminalId;
    //车牌颜色
    private int licensePlateColor;
    //车牌
    private String licensePlate;

    public int getProvinceId() {
        return provinceId;
    }

    public void setProvinceId(int provinceId) {
        this.provinceId = provinceId;
    }

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public String getManufacturerId() {
        return manufacturerId;
    }

    public void setManufacturerId(String manufacturerId) {
        this.manufacturerId = manufacturerId;
    }

    public String getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(String terminalType) {
        this.terminalType = terminalType;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public int getLicensePlateColor() {
        return licensePlateColor;
    }

    public void setLicensePlateColor(int licensePlateColor) {
        this.licensePlateColor = licensePlateColor;
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }
}
