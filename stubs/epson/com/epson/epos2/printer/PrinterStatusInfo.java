// Stand-in for the Epson ePOS2 SDK (a device SDK not served here); it reaches no network or device.
package com.epson.epos2.printer;

/**
 * The fields start as a ready printer without a battery reports them.
 */
public class PrinterStatusInfo {
    public int connection = Printer.TRUE;
    public int online = Printer.TRUE;
    public int coverOpen = Printer.FALSE;
    public int paper = Printer.PAPER_OK;
    public int paperFeed = Printer.FALSE;
    public int panelSwitch = Printer.FALSE;
    public int errorStatus = Printer.NO_ERR;
    public int autoRecoverError = Printer.UNKNOWN;
    public int batteryLevel = Printer.UNKNOWN;

    public int getConnection() { return connection; }
    public int getOnline() { return online; }
    public int getCoverOpen() { return coverOpen; }
    public int getPaper() { return paper; }
    public int getPaperFeed() { return paperFeed; }
    public int getPanelSwitch() { return panelSwitch; }
    public int getErrorStatus() { return errorStatus; }
    public int getAutoRecoverError() { return autoRecoverError; }
    public int getBatteryLevel() { return batteryLevel; }
}
