// Stand-in for the Epson ePOS2 SDK (a device SDK not served here); it reaches no network or device.
package com.epson.epos2.discovery;

public interface DiscoveryListener {
    void onDiscovery(DeviceInfo deviceInfo);
}
