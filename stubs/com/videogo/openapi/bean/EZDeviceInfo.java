// Stands in for the EZ SDK's device bean.
package com.videogo.openapi.bean;

public class EZDeviceInfo {

    private final String deviceSerial;

    public EZDeviceInfo(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }
}
