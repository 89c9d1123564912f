// Stand-in for the Epson ePOS2 SDK (a device SDK not served here); it reaches no network or device.
package com.epson.epos2.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.discovery.Discovery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Connects only to a target that Discovery holds, and that no other Printer holds connected, as a
 * device takes one connection at a time. Each sendData hands the queued commands, one text line
 * per command, to the sent list, then reports the finished job to the receive listener.
 */
public class Printer {
    public static final int FALSE = 0;
    public static final int TRUE = 1;
    public static final int UNKNOWN = -1;
    public static final int PARAM_DEFAULT = -2;
    public static final int PAPER_OK = 0;
    public static final int NO_ERR = 0;
    public static final int ALIGN_LEFT = 0;
    public static final int CUT_FEED = 1;

    public static final int TM_M10 = 0;
    public static final int TM_M30 = 1;
    public static final int TM_P20 = 2;
    public static final int TM_P60 = 3;
    public static final int TM_P80 = 5;
    public static final int TM_T20 = 6;
    public static final int TM_T60 = 7;
    public static final int TM_T70 = 8;
    public static final int TM_T81 = 9;
    public static final int TM_T82 = 10;
    public static final int TM_T83 = 11;
    public static final int TM_T88 = 12;
    public static final int TM_T90 = 13;
    public static final int TM_U220 = 15;
    public static final int TM_U330 = 16;
    public static final int TM_L90 = 17;
    public static final int TM_H6000 = 18;

    public static final List<List<String>> sent = Collections.synchronizedList(new ArrayList<>());
    private static final Set<String> connectedTargets = Collections.synchronizedSet(new HashSet<>());

    private final List<String> commands = new ArrayList<>();
    private String connectedTarget = null;
    private ReceiveListener listener;

    /**
     * Series, language and context are ignored here, unlike the Epson SDK, which sets the printer
     * up for that model and language.
     */
    public Printer(int series, int lang, Context context) throws Epos2Exception {
    }

    public void setReceiveEventListener(ReceiveListener listener) {
        this.listener = listener;
    }

    public void connect(String target, int timeout) throws Epos2Exception {
        for (DeviceInfo device : Discovery.devices) {
            if (device.getTarget().equals(target)) {
                if (!connectedTargets.add(target)) {
                    throw new Epos2Exception(Epos2Exception.ERR_IN_USE);
                }
                connectedTarget = target;
                return;
            }
        }
        throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
    }

    public void beginTransaction() throws Epos2Exception {
        if (connectedTarget == null) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        }
    }

    public void endTransaction() throws Epos2Exception {
        if (connectedTarget == null) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        }
    }

    public void disconnect() throws Epos2Exception {
        if (connectedTarget != null) {
            connectedTargets.remove(connectedTarget);
        }
        connectedTarget = null;
    }

    /**
     * Returns fixed ready values, apart from connection and online when not connected, where the
     * Epson SDK reads them from the printer.
     */
    public PrinterStatusInfo getStatus() {
        PrinterStatusInfo status = new PrinterStatusInfo();
        if (connectedTarget == null) {
            status.connection = FALSE;
            status.online = FALSE;
        }
        return status;
    }

    public void addTextAlign(int align) throws Epos2Exception {
        commands.add("align " + align);
    }

    public void addImage(Bitmap data, int x, int y, int width, int height, int color, int mode, int halftone, double brightness, int compress) throws Epos2Exception {
        commands.add("image " + width + "x" + height);
    }

    public void addFeedLine(int line) throws Epos2Exception {
        commands.add("feed " + line);
    }

    public void addCut(int type) throws Epos2Exception {
        commands.add("cut " + type);
    }

    public void clearCommandBuffer() {
        commands.clear();
    }

    public void sendData(int timeout) throws Epos2Exception {
        if (connectedTarget == null) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        }
        sent.add(new ArrayList<>(commands));
        commands.clear();
        if (listener != null) {
            // The Epson SDK sends asynchronously and reports through onPtrReceive later; this stub
            // calls the listener before sendData returns, always with code 0 and an empty job id.
            listener.onPtrReceive(this, 0, getStatus(), "");
        }
    }
}
