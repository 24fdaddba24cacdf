package com.zalvovan;

import com.zalvovan.core.ConfigurationImpl;

/**
 * Static view of the game's configuration (res/xml/nmconfiguration.xml, read by ConfigurationImpl).
 */
public class Configuration {

    /**
     * toString() lower-cased ("default", "nchina") is the key of PlatformDetails' gateway table.
     */
    public enum SDKType {
        Default,
        NChina
    }

    private Configuration() {
    }

    public static String getGameCode() {
        return ConfigurationImpl.getInstance().getGameCode();
    }

    public static String getSDKVersion() {
        return ConfigurationImpl.SDK_VERSION;
    }

    public static String getMarket() {
        return ConfigurationImpl.getInstance().getMarket();
    }
}
