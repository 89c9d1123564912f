/*
 * Binds a list of printers to RecyclerView rows that show each model name, and reports a tapped
 * row to a listener as its position. The adapter keeps the caller's list object rather than a
 * copy, so the owner changes that list and sends the notify calls itself.
 */
package com.albetix.albetixConsole.printer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albetix.albetixConsole.R;

import java.util.List;

import printerdb.Printer2;

public class PrinterListAdapter extends RecyclerView.Adapter {

    private final List<Printer2> printers;
    private final OnItemClickListener listener;

    public PrinterListAdapter(List<Printer2> printers, OnItemClickListener listener) {
        this.printers = printers;
        this.listener = listener;
    }

    /**
     * Reads the list at call time, so it reflects whatever the owner has changed and notified.
     */
    public void bindPrinter(PrinterViewHolder holder, int position) {

        Printer2 printer = printers.get(position);

        // Rows show the model name, but duplicates are matched on the address elsewhere.
        holder.nameText.setText(printer.getModelName());
    }

    @Override
    public PrinterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View v = layoutInflater.inflate(R.layout.rv_item_printer_info, parent, false);
        return new PrinterViewHolder(v);
    }

    @Override
    public int getItemCount() {

        // Counts the shared list directly, so it matches only if the owner notifies after each
        // change.
        return printers.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The cast holds because onCreateViewHolder only ever creates PrinterViewHolder.
        bindPrinter((PrinterViewHolder) holder, position);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public class PrinterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView nameText;

        PrinterViewHolder(View itemView) {

            super(itemView);
            nameText = itemView.findViewById(R.id.tv_model_name);
            // The holder is its own click listener, set once per inflated row and kept across
            // rebinds.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // The position from getAdapterPosition() is used by the listener as an index into the shared list.
            listener.onItemClick(getAdapterPosition());
        }
    }
}
