package com.zalvovan;

import com.zalvovan.core.SessionImpl;

public class Util {
    private Util() {
    }

    /**
     * The device key the session signs in with ("" before the session is created).
     */
    public static String getNMDeviceKey() {
        String deviceKey = SessionImpl.getInstance().getDeviceKey();
        return deviceKey == null ? "" : deviceKey;
    }
}
