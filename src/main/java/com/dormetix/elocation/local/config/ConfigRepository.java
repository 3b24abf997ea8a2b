/*
 * Maps the ELocation_custom.ini file to a ConfigInfo and back, using a fresh ConfigFile for each
 * read or write so sections from an earlier call don't carry over.
 */
package com.dormetix.elocation.local.config;

import java.io.IOException;
import java.util.Map;

public class ConfigRepository {

    private static ConfigFile mConfigFile;

    public static ConfigInfo getConfigInfo(){

        mConfigFile = new ConfigFile();
        try {
            ConfigInfo configInfo = new ConfigInfo();

            // Only IOException, such as a missing file, is caught, giving null; port and interval
            // must parse as integers.
            Map<String, ConfigFile.Section> map = mConfigFile.load("ELocation_custom.ini");

            configInfo.setServerHost((String)map.get("network").get("host"));
            configInfo.setServerPort(Integer.parseInt((String)map.get("network").get("port")));
            configInfo.setPhoneNumber((String)map.get("account").get("phoneNumber"));
            configInfo.setTerminalId((String)map.get("account").get("terminalId"));
            configInfo.setCarNumber((String)map.get("account").get("carNumber"));
            configInfo.setInterval(Integer.parseInt((String)map.get("account").get("interval")));
            // Mileage is the only optional key; without it the value is 0.
            configInfo.setMileage(Float.parseFloat((String)map.get("account").getOrDefault("mileage", "0")));

            return configInfo;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean saveConfigInfo(ConfigInfo configInfo) {
        try {
            mConfigFile = new ConfigFile();
            mConfigFile.set("account", "phoneNumber", configInfo.getPhoneNumber());
            mConfigFile.set("account", "terminalId", configInfo.getTerminalId());
            mConfigFile.set("account", "carNumber", configInfo.getCarNumber());
            // Numeric values are stored as objects and written with toString, which getConfigInfo
            // parses back, e.g. a mileage of 12.5 saved as "12.5".
            mConfigFile.set("account", "interval", configInfo.getInterval());
            mConfigFile.set("account", "mileage", configInfo.getMileage());
            mConfigFile.set("network", "host", configInfo.getServerHost());
            mConfigFile.set("network", "port", configInfo.getServerPort());
            // Returns true only when writing the file throws no IOException.
            mConfigFile.save("ELocation_custom.ini");

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
