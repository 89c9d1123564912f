/*
 * Room query interface for saved printers: two reads of the whole PrinterSetting table, one
 * observable and one direct, plus single-row insert, update and delete.
 */
package printerdb;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface Printer2Dao {

    @Query("SELECT * FROM PrinterSetting")
    LiveData<List<Printer2>> getAll();

    /**
     * The same rows read at once, for callers off the main thread.
     */
    @Query("SELECT * FROM PrinterSetting")
    List<Printer2> getAllList();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Printer2 printer);

    /**
     * Matches the row by its macAddress key, so a printer that is not stored yet changes nothing.
     */
    @Update
    void update(Printer2 printer);

    @Delete
    void delete(Printer2 printer);
}
