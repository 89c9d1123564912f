/*
 * Holds one process-wide Room database file named "PrinterSetting", built lazily from the
 * application context rather than the caller's context, and a shared pool of four threads that
 * callers use to run DAO writes off the calling thread. When the schema version changes, the old
 * data is dropped and the table is recreated instead of being migrated.
 */
package com.albetix.albetixConsole.printer.settings;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import printerdb.Printer2Dao;

abstract public class PrinterSettingDatabase extends RoomDatabase {

    private static PrinterSettingDatabase instance;

    static final ExecutorService executor = Executors.newFixedThreadPool(4);

    public abstract Printer2Dao getPrinterSettingDao();

    public static synchronized PrinterSettingDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room
                    .databaseBuilder(context.getApplicationContext(), PrinterSettingDatabase.class, "PrinterSetting")
                    .fallbackToDestructiveMigration()
                    .build();
        }
        return instance;
    }
}
