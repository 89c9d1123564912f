// Stand-in for the Epson ePOS2 SDK (a device SDK not served here); it reaches no network or device.
package com.epson.epos2.discovery;

public class DeviceInfo {
    private final String deviceName;
    private final String target;
    private final String ipAddress;
    private final String macAddress;
    private final String bdAddress;

    public DeviceInfo(String deviceName, String target, String ipAddress, String macAddress, String bdAddress) {
        this.deviceName = deviceName;
        this.target = target;
        this.ipAddress = ipAddress;
        this.macAddress = macAddress;
        this.bdAddress = bdAddress;
    }

    public String getDeviceName() { return deviceName; }
    public String getTarget() { return target; }
    public String getIpAddress() { return ipAddress; }
    public String getMacAddress() { return macAddress; }
    public String getBdAddress() { return bdAddress; }
}
