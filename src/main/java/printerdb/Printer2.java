package printerdb;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One saved network printer, a row of the PrinterSetting table. The MAC address is the key, so
 * saving a printer again replaces its row.
 */
@Entity(tableName = "PrinterSetting")
public class Printer2 {

    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "macAddress")
    private String address = "";

    @ColumnInfo(name = "printerName")
    private String name;

    /**
     * The Epson series constant, as text.
     */
    @ColumnInfo(name = "printerSeries")
    private String series;

    /**
     * A PrinterBrand label, which PrinterSearcherFactory takes.
     */
    @ColumnInfo(name = "printerType")
    private String brand;

    /**
     * The Epson target or the Star port name.
     */
    @ColumnInfo(name = "printerPort")
    private String target;

    /**
     * The Epson language constant, as text.
     */
    @ColumnInfo(name = "printerSetting")
    private String language;

    @ColumnInfo(name = "printerModel")
    private String modelName;

    /**
     * A Star emulation code of ReceiptRenderer.
     */
    @ColumnInfo(name = "emulation")
    private int emulation;

    @NonNull
    public String getAddress() {
        return address;
    }

    public void setAddress(@NonNull String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSeries() {
        return series;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public int getEmulation() {
        return emulation;
    }

    public void setEmulation(int emulation) {
        this.emulation = emulation;
    }
}
