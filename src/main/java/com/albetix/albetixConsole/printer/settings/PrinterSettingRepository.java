/*
 * Wraps the printer-setting DAO for UI code. Reads go through one LiveData list, queried once in
 * the constructor and shared by every caller. Inserts, updates and deletes are queued on the
 * database's four-thread executor so they never block the calling thread, and the pool may run
 * them in any order.
 */
package com.albetix.albetixConsole.printer.settings;

import android.app.Application;

import androidx.lifecycle.LiveData;

import printerdb.Printer2;
import printerdb.Printer2Dao;

public class PrinterSettingRepository {

    private final Printer2Dao dao;
    private final LiveData allSettings;

    public PrinterSettingRepository(Application application) {
        PrinterSettingDatabase db = PrinterSettingDatabase.getInstance(application);
        dao = db.getPrinterSettingDao();
        // Queried once. Room refreshes this LiveData when the table changes, so later writes show
        // up without another query.
        allSettings = dao.getAll();
    }

    private void doInsert(Printer2 setting) {
        dao.insert(setting);
    }

    private void doUpdate(Printer2 setting) {
        dao.update(setting);
    }

    private void doDelete(Printer2 setting) {
        dao.delete(setting);
    }

    public void insertSetting(Printer2 setting) {
        PrinterSettingDatabase.executor.execute(() -> doInsert(setting));
    }

    public LiveData getAllSettings() {
        return allSettings;
    }

    public void updateSetting(Printer2 setting) {
        PrinterSettingDatabase.executor.execute(() -> doUpdate(setting));
    }

    public void deleteSetting(Printer2 setting) {
        PrinterSettingDatabase.executor.execute(() -> doDelete(setting));
    }
}
