/*
 * Links the printer screen to the printer settings repository: the saved-printer LiveData is
 * fetched once when the view model is built and handed out as is, and save, update and delete
 * calls pass straight to the repository.
 */
package com.albetix.albetixConsole.printer;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.albetix.albetixConsole.printer.settings.PrinterSettingRepository;
import printerdb.Printer2;

public class PrinterViewModel extends AndroidViewModel {

    private final LiveData savedPrinters;
    private final PrinterSettingRepository repository;

    public PrinterViewModel(Application application) {
        super(application);
        repository = new PrinterSettingRepository(application);
        // Kept in a field so each observer, including one from a recreated activity, gets this
        // same LiveData.
        savedPrinters = repository.getAllSettings();
    }

    LiveData getSavedPrinters() {
        return savedPrinters;
    }

    void savePrinter(Printer2 printer) {
        repository.insertSetting(printer);
    }

    void updatePrinter(Printer2 printer) {
        repository.updateSetting(printer);
    }

    void deletePrinter(Printer2 printer) {
        repository.deleteSetting(printer);
    }
}
