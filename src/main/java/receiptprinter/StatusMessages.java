/*
 * Turns print outcomes into user-facing text from string resources: PrintDispatcher results, Epson
 * exception codes, Epson status snapshots and Star status flags. Each method only looks up strings
 * through the given Context and keeps no state. The Epson status text joins every problem it
 * finds, while the Star text reports just the first, so a caller gets either several faults in one
 * string or only one.
 */
package receiptprinter;

import android.content.Context;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.albetix.albetixConsole.R;
import com.starmicronics.stario.StarPrinterStatus;

public abstract class StatusMessages {

    public static String getResultMessage(PrintDispatcher.PrintResult result, Context context){
        String msg;
        // ErrorUnknown has no case of its own and gets the default unknown-error text.
        switch (result) {
            case Success:
                msg = context.getString(R.string.comm_print_request_success);
                break;
            case ErrorOpenPort:
                msg = context.getString(R.string.err_printer);
                break;
            case ErrorBeginCheckedBlock:
            // Failing either checked-block stage gives the same offline text, although
            // PrintThread's end stage also fails on an open cover or empty paper.
            case ErrorEndCheckedBlock:
                msg = context.getString(R.string.comm_offline);
                break;
            case ErrorReadPort:
                msg = context.getString(R.string.comm_read_port_error);
                break;
            case ErrorWritePort:
                msg = context.getString(R.string.comm_write_port_error);
                break;
            default:
                msg = context.getString(R.string.comm_unknown_error);
                break;
        }
        return msg;
    }

    /**
     * e must be an Epos2Exception, or the cast throws ClassCastException. Any status outside
     * ERR_PARAM to ERR_UNSUPPORTED gives the generic failure message.
     */
    public static String getEpsonErrorMessage(Exception e, Context context) {
        Epos2Exception epsonErrEx = (Epos2Exception) e;
        String msg;
        switch (epsonErrEx.getErrorStatus()) {
            case Epos2Exception.ERR_PARAM:
                msg = context.getString(R.string.err_printer);
                break;
            // A failed connection and a timeout give the same connect message.
            case Epos2Exception.ERR_CONNECT:
            case Epos2Exception.ERR_TIMEOUT:
                msg = context.getString(R.string.err_connect);
                break;
            // These seven codes all map to one unexpected-error message, so the user does not see
            // which one occurred.
            case Epos2Exception.ERR_MEMORY:
            case Epos2Exception.ERR_ILLEGAL:
            case Epos2Exception.ERR_PROCESSING:
            case Epos2Exception.ERR_TYPE_INVALID:
            case Epos2Exception.ERR_DISCONNECT:
            case Epos2Exception.ERR_ALREADY_OPENED:
            case Epos2Exception.ERR_ALREADY_USED:
                msg = context.getString(R.string.err_unexpected);
                break;
            case Epos2Exception.ERR_NOT_FOUND:
                msg = context.getString(R.string.err_not_found);
                break;
            case Epos2Exception.ERR_IN_USE:
                msg = context.getString(R.string.err_in_use);
                break;
            case Epos2Exception.ERR_BOX_COUNT_OVER:
            case Epos2Exception.ERR_BOX_CLIENT_OVER:
                msg = context.getString(R.string.err_box_count_over);
                break;
            case Epos2Exception.ERR_UNSUPPORTED:
                msg = context.getString(R.string.err_unsupported);
                break;
            default:
                msg = context.getString(R.string.err_failure);
                break;
        }
        return msg;
    }

    public static String getEpsonStatusMessage(PrinterStatusInfo status, Context context){
        // Starts empty and gains each matching message with no separator, so a status with no
        // problem returns an empty string.
        String msg = "";

        // The checks are independent: an offline printer with its cover open yields the offline
        // text followed directly by the cover-open text.
        if (status.getOnline() == Printer.FALSE) {
            msg += context.getString(R.string.err_offline);
        }
        if (status.getConnection() == Printer.FALSE) {
            msg += context.getString(R.string.err_no_response);
        }
        if (status.getCoverOpen() == Printer.TRUE) {
            msg += context.getString(R.string.err_cover_open);
        }
        if (status.getPaper() == 2) {
            msg += context.getString(R.string.err_receipt_end);
        }
        // Either condition adds the paper-feed message once, even when both are true.
        if (status.getPaperFeed() == Printer.TRUE || status.getPanelSwitch() == 1) {
            msg += context.getString(R.string.err_paper_feed);
        }
        // Error status 1 or 2 appends two messages: the autocutter text, then the need-recover
        // text.
        if (status.getErrorStatus() == 1 || status.getErrorStatus() == 2) {
            msg += context.getString(R.string.err_autocutter);
            msg += context.getString(R.string.err_need_recover);
        }
        if (status.getErrorStatus() == 3) {
            msg += context.getString(R.string.err_unrecover);
        }
        // Status 4 adds a message pair chosen by the auto-recover error value. Values other than 0
        // to 3 add nothing here.
        if (status.getErrorStatus() == 4) {
            if (status.getAutoRecoverError() == 0) {
                msg += context.getString(R.string.err_overheat);
                msg += context.getString(R.string.err_head);
            }
            if (status.getAutoRecoverError() == 1) {
                msg += context.getString(R.string.err_overheat);
                msg += context.getString(R.string.err_motor);
            }
            if (status.getAutoRecoverError() == 2) {
                msg += context.getString(R.string.err_overheat);
                msg += context.getString(R.string.err_battery_hot);
            }
            if (status.getAutoRecoverError() == 3) {
                msg += context.getString(R.string.err_wrong_paper);
            }
        }
        // A battery level of 0 adds the battery-end message regardless of any other findings.
        if (status.getBatteryLevel() == 0) {
            msg += context.getString(R.string.err_battery_real_end);
        }

        return msg;
    }

    public static String getStarStatusMessage(StarPrinterStatus starPrinterStatus, Context c) {
        // Defaults to the connected text. The if-else chain reports only the first flag that is
        // set, in this order.
        String result = c.getString(R.string.network_printer_connected);
        // For example, an open cover with empty paper reports only the cover message, because
        // coverOpen is tested before receiptPaperEmpty.
        if (starPrinterStatus.blackMarkError) {
            result = c.getString(R.string.err_black_marker);
        } else if (starPrinterStatus.coverOpen) {
            result = c.getString(R.string.err_cover_open);
        } else if (starPrinterStatus.cutterError) {
            result = c.getString(R.string.err_cutter);
        } else if (starPrinterStatus.headThermistorError) {
            result = c.getString(R.string.err_head_thermistor);
        } else if (starPrinterStatus.offline) {
            result = c.getString(R.string.err_offline);
        } else if (starPrinterStatus.overTemp) {
            result = c.getString(R.string.err_over_temp);
        } else if (starPrinterStatus.receiptPaperEmpty) {
            result = c.getString(R.string.err_empty);
        } else if (starPrinterStatus.receiveBufferOverflow) {
            result = c.getString(R.string.err_buffer_overflow);
        } else if (starPrinterStatus.unrecoverableError) {
            result = c.getString(R.string.err_unrecoverable);
        } else if (starPrinterStatus.voltageError) {
            result = c.getString(R.string.err_voltage);
        }
        return result;
    }
}
