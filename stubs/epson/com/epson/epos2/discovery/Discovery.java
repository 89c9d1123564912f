// Stand-in for the Epson ePOS2 SDK (a device SDK not served here); it reaches no network or device.
package com.epson.epos2.discovery;

import android.content.Context;

import com.epson.epos2.Epos2Exception;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports the devices put in the devices list, each once per start, on the caller's thread.
 */
public class Discovery {
    public static final int PORTTYPE_TCP = 1;
    public static final int TYPE_PRINTER = 1;

    public static final List<DeviceInfo> devices = new ArrayList<>();
    private static boolean running = false;

    public static void start(Context context, FilterOption filter, DiscoveryListener listener) throws Epos2Exception {
        if (running) {
            throw new Epos2Exception(Epos2Exception.ERR_PROCESSING);
        }
        running = true;
        for (DeviceInfo device : devices) {
            listener.onDiscovery(device);
        }
    }

    public static void stop() throws Epos2Exception {
        running = false;
    }
}
