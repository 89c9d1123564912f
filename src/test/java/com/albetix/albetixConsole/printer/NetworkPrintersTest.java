/*
 * Runs the network printers activity under Robolectric. One test finds an Epson device through the
 * search, saves it, test-prints it twice, then renames and deletes it. The other test-prints a
 * Star printer at a loopback address with nothing listening and expects the printer error message.
 * Work on background threads posts back to the main looper, so waitFor polls with the looper
 * idled, and savedRows reads the Room table off the main thread.
 */
package com.albetix.albetixConsole.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albetix.albetixConsole.R;
import com.albetix.albetixConsole.printer.settings.PrinterSettingDatabase;
import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.discovery.Discovery;
import com.epson.epos2.printer.Printer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import app.settings.AppPreferences;
import printerdb.Printer2;

/**
 * instrumentedPackages makes Robolectric instrument that SDK class so the shadow below can replace
 * its static method b.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkPrintersTest.ShadowStarInterfaces.class, instrumentedPackages = "com.starmicronics.stario.o")
public class NetworkPrintersTest {

    /**
     * StarIOPort.searchPrinter("TCP:") broadcasts UDP to the broadcast address of every network
     * interface. StarIOPort itself cannot be shadowed (Robolectric's rewrite of its obfuscated
     * constructor fails to verify), so the SDK's interface lookup is shadowed instead: with no
     * interface the search sends nothing and finds no printer.
     */
    @Implements(className = "com.starmicronics.stario.o")
    public static class ShadowStarInterfaces {
        @Implementation
        protected static InetAddress[] b() {
            return new InetAddress[0];
        }
    }

    /**
     * Database, print and search work runs on background threads that post back to the main
     * looper. A Star print on a closed port ends only at its 10 s open timeout.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 3000 passes of 10 ms, about 30 s in all, which leaves room for the 10 s open
        // timeout; each pass idles the main looper so that callbacks posted from background
        // threads run.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition is still false after the last pass.
        assertTrue(condition.getAsBoolean());
    }

    private static List<Printer2> savedRows(Context context) {
        // The executor's thread runs the query, and get() blocks the test until the rows are back.
        try {
            // Room refuses queries on the main thread.
            return Executors.newSingleThreadExecutor().submit(() -> PrinterSettingDatabase.getInstance(context).getPrinterSettingDao().getAllList()).get();
        } catch (Exception e) {
            // Checked exceptions from get() are wrapped so that savedRows can be called inside a
            // BooleanSupplier lambda.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void epsonPrinterFoundIsSavedTestPrintedRenamedAndDeleted() throws Exception {
        // Registers one device for discovery to report when the search runs.
        Discovery.devices.add(new DeviceInfo("TM-T88V", "TCP:00:11:62:00:00:01", "", "00:11:62:00:00:01", ""));
        NetworkPrinters activity = Robolectric.buildActivity(NetworkPrinters.class).setup().get();
        // the search below runs only once the interface lookup is known to be shadowed
        assertEquals(0, ((InetAddress[]) ReflectionHelpers.callStaticMethod(getClass().getClassLoader(), "com.starmicronics.stario.o", "b")).length);

        activity.findViewById(R.id.printers_search_btn).performClick();
        RecyclerView available = activity.findViewById(R.id.rv_available_printers);
        // Measuring and laying out the RecyclerView creates its item views; without them,
        // findViewHolderForAdapterPosition returns null.
        available.measure(0, 0);
        available.layout(0, 0, 480, 800);
        assertEquals(1, available.getAdapter().getItemCount());
        // Clicking the found printer saves it, so it moves to the saved list and the available
        // list empties.
        available.findViewHolderForAdapterPosition(0).itemView.performClick();

        ExpandableListView savedList = activity.findViewById(R.id.expandableListView);
        ExpandableListAdapter saved = savedList.getExpandableListAdapter();
        waitFor(() -> saved.getGroupCount() == 1);
        assertEquals(0, available.getAdapter().getItemCount());
        // Saving also records in preferences that a network printer exists.
        assertTrue(AppPreferences.getHasNetworkPrinter(activity));

        // Child 0 of group 0 holds the saved printer's control buttons.
        View controls = saved.getChildView(0, 0, true, null, savedList);
        controls.findViewById(R.id.test_connection_btn).performClick();
        // Printer.sent collects one command list per print; this test print starts with align 0,
        // followed by an image 576 pixels wide.
        waitFor(() -> Printer.sent.size() == 1);
        assertEquals("align 0", Printer.sent.get(0).get(0));
        assertTrue(Printer.sent.get(0).get(1).startsWith("image 576x"));
        // The printer takes one connection at a time: the first print has let it go.
        controls.findViewById(R.id.test_connection_btn).performClick();
        waitFor(() -> Printer.sent.size() == 2);

        controls.findViewById(R.id.rename_printer_btn).performClick();
        ((EditText) controls.findViewById(R.id.printer_name_edit)).setText("Front counter");
        controls.findViewById(R.id.printer_name_save_btn).performClick();
        // The rename is checked in the stored row, read through savedRows, not in the view.
        waitFor(() -> "Front counter".equals(savedRows(activity).get(0).getName()));

        controls.findViewById(R.id.delete_printer_btn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the delete alert removes the group and shows the empty-list message.
        waitFor(() -> saved.getGroupCount() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.NoSavedPrintersMsg).getVisibility());
    }

    @Test
    public void starTestPrintWithNoPrinterOnLoopbackReportsErrPrinter() throws Exception {
        NetworkPrinters activity = Robolectric.buildActivity(NetworkPrinters.class).setup().get();
        Printer2 printer = new Printer2();
        printer.setName("Star");
        printer.setBrand("Star");
        // Nothing listens on the loopback address, so opening the port fails only when its timeout
        // ends.
        printer.setTarget("TCP:127.0.0.1");

        activity.testPrint(printer);
        // The test print alert's message view changes to err_printer once the failure comes back,
        // within waitFor's 30 s.
        TextView message = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).findViewById(R.id.testPrintMessage);
        waitFor(() -> activity.getString(R.string.err_printer).equals(message.getText().toString()));
    }
}
