// Stand-in for the Epson ePOS2 SDK (a device SDK not served here); it reaches no network or device.
package com.epson.epos2.discovery;

public class FilterOption {
    private int portType;
    private int deviceType;
    private int epsonFilter;

    public void setPortType(int portType) { this.portType = portType; }
    public void setDeviceType(int deviceType) { this.deviceType = deviceType; }
    public void setEpsonFilter(int epsonFilter) { this.epsonFilter = epsonFilter; }
}
