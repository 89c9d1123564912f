/*
 * Screen that finds receipt printers on the network through two brand searchers, lists the ones
 * not yet saved, and manages the saved ones. A search clears the available list, starts both
 * searchers with this activity as their callback, and arms a 20-second timer that ends the Epson
 * side. Results reach onPrintersFound and are filtered by address against both lists. Tapping an
 * available row saves it through the view model, whose LiveData then feeds the new list into
 * savedPrinters and the saved-printer adapter. The search button comes back only once both done
 * flags are set, and test-print progress appears in one reused dialog.
 */
package com.albetix.albetixConsole.printer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.albetix.albetixConsole.R;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import app.settings.AppPreferences;
import printerdb.Printer2;
import receiptprinter.PrinterBrand;
import receiptprinter.PrinterSearchCallback;
import receiptprinter.PrinterSearcher;
import receiptprinter.PrinterSearcherFactory;

public class NetworkPrinters extends AppCompatActivity implements PrinterSearchCallback {

    /**
     * Static and bound to the main looper, so the timeout runnable runs on the UI thread;
     * removeCallbacks matches the exact searchTimeoutTask instance.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so the same reference can be both posted and removed; when it fires, it
     * treats the Epson search as finished.
     */
    private final Runnable searchTimeoutTask = this::onEpsonSearchDone;
    private PrinterViewModel viewModel;
    private Button searchButton;
    private Button cancelButton;
    private ProgressBar searchProgress;
    private LinearLayout saveInfoLayout;
    private PrinterListAdapter availableAdapter;
    private Context context;
    private PrinterSearcher starSearcher;
    private PrinterSearcher epsonSearcher;
    /**
     * Each flag is set by its brand's done callback and cleared when a search starts; the search
     * button returns only when both are true.
     */
    private boolean starDone;
    private boolean epsonDone;
    /**
     * This is the same list object the available-printer adapter reads, so each change here is
     * paired with the matching notify call.
     */
    private List<Printer2> availablePrinters;
    /**
     * Replaced as a whole by each LiveData update; read only to keep already-saved printers out of
     * search results.
     */
    private List<Printer2> savedPrinters;
    private AlertDialog testPrintDialog;
    private ProgressBar testPrintProgress;
    private TextView testPrintMessage;

    /**
     * Takes the tapped row's position, saves that printer, then drops the first entry with the
     * same address from the available list.
     */
    private void removeAvailablePrinter(int position) {
        Printer2 printer = availablePrinters.get(position);
        // The saved list is not touched here; it changes when the view model's LiveData delivers a
        // new list to updateSavedPrinters.
        viewModel.savePrinter(printer);
        String address = printer.getAddress();
        ListIterator<Printer2> iterator = availablePrinters.listIterator();
        while (iterator.hasNext()) {
            Printer2 p = iterator.next();
            if (p.getAddress().equals(address)) {
                iterator.remove();
                // After remove() the iterator's nextIndex equals the removed element's index, e.g.
                // a match at index 2 leaves nextIndex at 2, which is the row the adapter must
                // drop.
                availableAdapter.notifyItemRemoved(iterator.nextIndex());
                break;
            }
        }
        saveInfoLayout.setVisibility(availablePrinters.size() > 0 ? View.VISIBLE : View.GONE);
    }

    private void showSearchButton() {
        searchButton.setVisibility(View.VISIBLE);
        searchProgress.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
    }

    private void startSearch() {
        searchButton.setVisibility(View.GONE);
        searchProgress.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        // The size is read before clearing because notifyItemRangeRemoved needs the old count.
        int size = availablePrinters.size();
        availablePrinters.clear();
        availableAdapter.notifyItemRangeRemoved(0, size);
        // Each flag is cleared just before its searcher starts, so a done report from this run is
        // not overwritten afterwards.
        starDone = false;
        starSearcher.search(this);
        epsonDone = false;
        epsonSearcher.search(this);
        // the Epson search is ended after 20 seconds unless the timeout gets reset
        handler.postDelayed(searchTimeoutTask, 20000);
    }

    private void stopSearch() {
        // Cancelling drops the pending timeout and stops Epson discovery, then restores the idle
        // search controls.
        handler.removeCallbacks(searchTimeoutTask);
        epsonSearcher.stopDiscovery();
        showSearchButton();
    }

    private void onSearchClicked(View view) {
        startSearch();
    }

    private void onCancelClicked(View view) {
        stopSearch();
    }

    private void updateSavedPrinters(SavedPrintersAdapter adapter, TextView msgTxtView, List<Printer2> setting) {
        // Called by the LiveData observer with each new saved list; the network-printer preference
        // is true exactly when that list is non-empty, and the empty message shows otherwise.
        savedPrinters = setting;
        adapter.setPrinters(savedPrinters);
        if (savedPrinters.size() > 0) {
            msgTxtView.setVisibility(View.GONE);
            AppPreferences.setHasNetworkPrinter(context, true);
        } else {
            msgTxtView.setVisibility(View.VISIBLE);
            AppPreferences.setHasNetworkPrinter(context, false);
        }
    }

    private static void dismissDialog(DialogInterface d, int i) {
        d.dismiss();
    }

    private void appendTestPrintMessage(String message) {
        // A visible spinner marks the first message of a test print, which replaces the connecting
        // text; later messages are appended on new lines, e.g. messages A then B show "A", then
        // "A\nB".
        if (testPrintProgress.getVisibility() == View.VISIBLE) {
            testPrintProgress.setVisibility(View.GONE);
            testPrintMessage.setText(message);
        } else
            testPrintMessage.append("\n" + message);
    }

    @Override
    public void onStarSearchDone() {
        starDone = true;
        // Example: if Star finishes first, only starDone is set; the button returns when
        // onEpsonSearchDone later finds starDone true.
        if (epsonDone) {
            showSearchButton();
        }
    }

    @Override
    public void onTestPrintMessage(String message) {
        // Routed through runOnUiThread so the dialog views are only changed on the main thread.
        runOnUiThread(() -> appendTestPrintMessage(message));
    }

    @Override
    public void onEpsonSearchDone() {
        // Also runs as the timeout task, so discovery is stopped here whichever way the Epson
        // search ends.
        epsonDone = true;
        epsonSearcher.stopDiscovery();
        if (starDone) {
            showSearchButton();
        }
    }

    @Override
    public void resetSearchTimeout() {
        // Removing first keeps at most one pending timeout; each call restarts the full 20-second
        // window from now.
        handler.removeCallbacks(searchTimeoutTask);
        handler.postDelayed(searchTimeoutTask, 20000);
    }

    @Override
    public void testPrint(Printer2 printer) {
        // A new searcher for the printer's brand; when the factory returns null, no test print is
        // started and no dialog shown.
        PrinterSearcher searcher = PrinterSearcherFactory.createPrinter(printer.getBrand(), context);
        if (searcher == null) return;
        // Messages from the run arrive through onTestPrintMessage and fill the dialog set up
        // below.
        searcher.runTestPrint(printer, this);
        testPrintDialog.setTitle(printer.getName());
        testPrintProgress.setVisibility(View.VISIBLE);
        // Showing the spinner again makes the next message replace this connecting text instead of
        // appending to it.
        testPrintMessage.setText(R.string.test_print_connecting);
        testPrintDialog.show();
    }

    @Override
    public void renamePrinter(Printer2 printer) {
        // The new name has already been set on this object by the saved-printer adapter; this only
        // persists it.
        viewModel.updatePrinter(printer);
    }

    @Override
    public void deletePrinter(Printer2 printer) {
        viewModel.deletePrinter(printer);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView, hence this order.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.network_printers);

        context = this;

        // Created once per activity and reused for every search and every cancel.
        starSearcher = PrinterSearcherFactory.createPrinter(PrinterBrand.STAR.getLabel(), context);
        epsonSearcher = PrinterSearcherFactory.createPrinter(PrinterBrand.EPSON.getLabel(), context);

        searchButton = findViewById(R.id.printers_search_btn);
        cancelButton = findViewById(R.id.printers_search_cancel_btn);
        searchProgress = findViewById(R.id.printers_search_progress);
        saveInfoLayout = findViewById(R.id.available_printer_save_info);

        availablePrinters = new ArrayList<>();

        RecyclerView availableRecyclerView = findViewById(R.id.rv_available_printers);
        availableRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter keeps this list by reference, and row taps come back as positions into it.
        availableAdapter = new PrinterListAdapter(availablePrinters, this::removeAvailablePrinter);
        availableRecyclerView.setAdapter(availableAdapter);

        searchButton.setOnClickListener(this::onSearchClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);

        savedPrinters = new ArrayList<>();
        ExpandableListView listView = findViewById(R.id.expandableListView);
        // Starts on an empty list; the observer below swaps in the stored printers through
        // setPrinters.
        SavedPrintersAdapter savedAdapter = new SavedPrintersAdapter(context, this, savedPrinters);
        listView.setAdapter(savedAdapter);
        TextView msgTxtView = findViewById(R.id.NoSavedPrintersMsg);

        viewModel = new ViewModelProvider(this).get(PrinterViewModel.class);
        // The cast is needed because the view model hands out a raw LiveData; observing with this
        // activity ties updates to its lifecycle.
        viewModel.getSavedPrinters().observe(this, savedList -> updateSavedPrinters(savedAdapter, msgTxtView, (List<Printer2>) savedList));

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        // Built once and reused by every testPrint; it is not cancelable, so only the OK button
        // closes it.
        testPrintDialog = alertBuilder.create();
        testPrintDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", (d, i) -> dismissDialog(d, i));
        testPrintDialog.setCancelable(false);
        View dialogLayout = getLayoutInflater().inflate(R.layout.test_print_loading_dialog, null);
        testPrintMessage = dialogLayout.findViewById(R.id.testPrintMessage);
        testPrintProgress = dialogLayout.findViewById(R.id.testPrintProgressBar);
        testPrintDialog.setView(dialogLayout);
    }

    /**
     * Public because PrinterSearchCallback also declares onStart.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Leaving the screen cancels the timeout and Epson discovery, the same cleanup as
        // stopSearch without resetting the buttons.
        handler.removeCallbacks(searchTimeoutTask);
        epsonSearcher.stopDiscovery();
        super.onStop();
    }

    @Override
    public void onPrintersFound(List<Printer2> printers) {

        // list only printers that are neither listed already nor saved
        for (Printer2 printer : printers) {
            // Example: a result whose address matches a saved printer sets exists in the second
            // loop and is skipped; only addresses found in neither list are added.
            boolean exists = false;
            String address = printer.getAddress();

            for (Printer2 p : availablePrinters) {
                if (p.getAddress().equals(address)) {
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                for (Printer2 p : savedPrinters) {
                    if (p.getAddress().equals(address)) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    availablePrinters.add(printer);
                    // The new row is always appended, so its position is the last index.
                    availableAdapter.notifyItemInserted(availablePrinters.size() - 1);
                }
            }
        }

        // The save hint is shown only while at least one available printer is listed.
        if (availablePrinters.size() > 0)
            saveInfoLayout.setVisibility(View.VISIBLE);
        else
            saveInfoLayout.setVisibility(View.GONE);
    }

}
