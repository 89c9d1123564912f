/*
 * Shows saved printers in an expandable list where each printer is a group titled with its name
 * and has exactly one child row with rename, test-print and delete controls. The controls do not
 * change storage themselves; they call renamePrinter, testPrint or deletePrinter on the callback.
 * In NetworkPrinters the resulting list comes back from LiveData through setPrinters, which
 * replaces the list and redraws every group.
 */
package com.albetix.albetixConsole.printer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albetix.albetixConsole.R;

import java.util.List;

import receiptprinter.PrinterSearchCallback;
import printerdb.Printer2;

public class SavedPrintersAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final PrinterSearchCallback callback;
    private List<Printer2> printers;

    SavedPrintersAdapter(Context context, PrinterSearchCallback callback, List<Printer2> printers) {
        this.context = context;
        this.callback = callback;
        this.printers = printers;
    }

    private void bindTitle(TextView tvTitle, String title) {
        // Group titles are styled in code each time they are bound: 18sp and bold.
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tvTitle.setTypeface(null, Typeface.BOLD);
        tvTitle.setText(title);
    }

    private static void showRenameForm(Button button, LinearLayout renameLayout, View view) {
        // Swaps the rename button for the inline rename form in the same row.
        button.setVisibility(View.GONE);
        renameLayout.setVisibility(View.VISIBLE);
    }

    private void savePrinterName(Printer2 printer, EditText nameText, Button button, LinearLayout renameLayout, View view) {
        // Changes the shown Printer2 object itself, then hands it to the callback to persist; an
        // empty field is saved as an empty name.
        printer.setName(nameText.getText().toString());
        callback.renamePrinter(printer);
        button.setVisibility(View.VISIBLE);
        renameLayout.setVisibility(View.GONE);
    }

    private static void hideRenameForm(Button button, LinearLayout renameLayout, View view) {
        // Cancel only toggles visibility; the typed text stays until the row is bound again, which
        // resets it to the stored name.
        button.setVisibility(View.VISIBLE);
        renameLayout.setVisibility(View.GONE);
    }

    private void testConnection(Printer2 printer, View view) {
        // The dialog, its title and its messages are handled by the callback; this only passes the
        // printer on.
        callback.testPrint(printer);
    }

    private void deletePrinterConfirmed(Printer2 printer, DialogInterface d, int i) {
        callback.deletePrinter(printer);
    }

    private static void dismissDialog(DialogInterface d, int i) {
        d.dismiss();
    }

    private void showDeleteDialog(Printer2 printer, View view) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        // The printer's current name is quoted in the title so the user sees which entry goes.
        dialog.setTitle("Delete Printer \"" + printer.getName() + "\"?");
        dialog.setCancelable(false);
        // Only Yes deletes; No just closes. The dialog is not cancelable, so it closes only
        // through these two buttons.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", (d, i) -> deletePrinterConfirmed(printer, d, i));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", (d, i) -> dismissDialog(d, i));
        dialog.show();
    }

    @Override
    public Object getChild(int listPosition, int expandedListPosition) {

        // Each group has one child, so the child is the group's own printer and
        // expandedListPosition is ignored.
        return printers.get(listPosition);
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition) {
        // All child ids are 0; with hasStableIds false the list does not rely on them.
        return 0;
    }

    @Override
    public View getChildView(int listPosition, final int expandedListPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final Printer2 printer = (Printer2) getChild(listPosition, expandedListPosition);
        // A recycled row is reused as is; only a missing one is inflated.
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(R.layout.saved_printer_list_item, parent, false);
        }

        EditText nameEdit = convertView.findViewById(R.id.printer_name_edit);
        // Set on every bind so a recycled row never shows another printer's name or leftover typed
        // text.
        nameEdit.setText(printer.getName(), TextView.BufferType.EDITABLE);
        Button renameButton = convertView.findViewById(R.id.rename_printer_btn);
        LinearLayout renameLayout = convertView.findViewById(R.id.rename_printer_form);
        // Listeners are reattached on every bind so a recycled row acts on the printer now at this
        // position, not the one it first showed.
        renameButton.setOnClickListener(v -> showRenameForm(renameButton, renameLayout, v));
        Button saveNameButton = convertView.findViewById(R.id.printer_name_save_btn);
        saveNameButton.setOnClickListener(v -> savePrinterName(printer, nameEdit, renameButton, renameLayout, v));
        Button cancelNameButton = convertView.findViewById(R.id.printer_name_cancel_btn);
        cancelNameButton.setOnClickListener(v -> hideRenameForm(renameButton, renameLayout, v));

        Button testConnectionButton = convertView.findViewById(R.id.test_connection_btn);
        testConnectionButton.setOnClickListener(v -> testConnection(printer, v));
        Button deletePrinterButton = convertView.findViewById(R.id.delete_printer_btn);
        deletePrinterButton.setOnClickListener(v -> showDeleteDialog(printer, v));
        return convertView;
    }

    @Override
    public int getChildrenCount(int listPosition) {
        // Always one child per group: the control row for that printer.
        return 1;
    }

    @Override
    public Object getGroup(int listPosition) {
        return printers.get(listPosition);
    }

    @Override
    public int getGroupCount() {
        return printers.size();
    }

    @Override
    public long getGroupId(int listPosition) {
        // Group ids are plain positions, which is why hasStableIds reports false.
        return listPosition;
    }

    @Override
    public View getGroupView(int listPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Printer2 printer = (Printer2) getGroup(listPosition);
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(R.layout.saved_printer_list_group, parent, false);
        }
        TextView tvTitle = convertView.findViewById(R.id.listTitle);
        bindTitle(tvTitle, printer.getName());
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        return true;
    }

    public void setPrinters(List<Printer2> printers) {
        // Replaces the reference rather than copying it and redraws all groups; the old list is
        // not read again.
        this.printers = printers;
        notifyDataSetChanged();
    }
}
