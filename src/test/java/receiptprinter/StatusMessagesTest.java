/*
 * Checks which string resource StatusMessages picks for print results, Epson exception codes, and
 * Epson and Star printer statuses. Expected texts come from the same Robolectric context the code
 * gets, so the tests fix the choice of resource, not its wording.
 */
package receiptprinter;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.albetix.albetixConsole.R;
import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.starmicronics.stario.StarPrinterStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatusMessagesTest {
    /**
     * Robolectric's application resolves the app's R.string ids, so text() gives what the app
     * would show.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private String text(int id) {
        return context.getString(id);
    }

    @Test
    public void resultsAndEpsonErrorCodesMapToTheirMessages() {
        assertEquals(text(R.string.comm_offline), StatusMessages.getResultMessage(PrintDispatcher.PrintResult.ErrorEndCheckedBlock, context));
        assertEquals(text(R.string.comm_unknown_error), StatusMessages.getResultMessage(PrintDispatcher.PrintResult.ErrorUnknown, context));

        // Each Epson code maps to its own message; ERR_ALREADY_USED expects the generic unexpected
        // text, and ERR_BOX_CLIENT_OVER the box-count one.
        assertEquals(text(R.string.err_printer), StatusMessages.getEpsonErrorMessage(new Epos2Exception(Epos2Exception.ERR_PARAM), context));
        assertEquals(text(R.string.err_connect), StatusMessages.getEpsonErrorMessage(new Epos2Exception(Epos2Exception.ERR_TIMEOUT), context));
        assertEquals(text(R.string.err_unexpected), StatusMessages.getEpsonErrorMessage(new Epos2Exception(Epos2Exception.ERR_ALREADY_USED), context));
        assertEquals(text(R.string.err_box_count_over), StatusMessages.getEpsonErrorMessage(new Epos2Exception(Epos2Exception.ERR_BOX_CLIENT_OVER), context));
        // 255 has no constant in the stub Epos2Exception; a code without a named case is expected
        // to give err_failure.
        assertEquals(text(R.string.err_failure), StatusMessages.getEpsonErrorMessage(new Epos2Exception(255), context));
    }

    @Test
    public void epsonStatusJoinsEveryProblemAndStarStatusOnlyTheFirst() {
        PrinterStatusInfo status = new PrinterStatusInfo();
        // A new stub status reports a ready printer, which must give the empty string.
        assertEquals("", StatusMessages.getEpsonStatusMessage(status, context));
        status.online = 0;
        status.coverOpen = 1;
        status.errorStatus = 4;
        status.autoRecoverError = 1;
        status.batteryLevel = 0;
        // Every problem is appended in this fixed order with no separator, so one status yields
        // several messages.
        assertEquals(text(R.string.err_offline) + text(R.string.err_cover_open) + text(R.string.err_overheat)
                + text(R.string.err_motor) + text(R.string.err_battery_real_end), StatusMessages.getEpsonStatusMessage(status, context));

        StarPrinterStatus starStatus = new StarPrinterStatus();
        assertEquals(text(R.string.network_printer_connected), StatusMessages.getStarStatusMessage(starStatus, context));
        starStatus.receiptPaperEmpty = true;
        starStatus.coverOpen = true;
        // Paper empty and cover open are both set, but only the cover message is expected: the
        // Star check reports just the first problem and tests the cover before the paper.
        assertEquals(text(R.string.err_cover_open), StatusMessages.getStarStatusMessage(starStatus, context));
    }
}
