package series;

import android.util.Pair;

import com.epson.epos2.printer.Printer;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps an Epson model name, as discovery reports it, to the Printer series constant.
 */
public abstract class PrinterSeriesLookup {

    /**
     * Names are matched as prefixes, so "TM-T88V" falls under "TM-T88".
     */
    private static final List<Pair<String, Integer>> seriesNames = new ArrayList<Pair<String, Integer>>() {{
        add(new Pair<>("TM-M10", Printer.TM_M10));
        add(new Pair<>("TM-M30", Printer.TM_M30));
        add(new Pair<>("TM-P20", Printer.TM_P20));
        add(new Pair<>("TM-P60", Printer.TM_P60));
        add(new Pair<>("TM-P80", Printer.TM_P80));
        add(new Pair<>("TM-T20", Printer.TM_T20));
        add(new Pair<>("TM-T60", Printer.TM_T60));
        add(new Pair<>("TM-T70", Printer.TM_T70));
        add(new Pair<>("TM-T81", Printer.TM_T81));
        add(new Pair<>("TM-T82", Printer.TM_T82));
        add(new Pair<>("TM-T83", Printer.TM_T83));
        add(new Pair<>("TM-T88", Printer.TM_T88));
        add(new Pair<>("TM-T90", Printer.TM_T90));
        add(new Pair<>("TM-U220", Printer.TM_U220));
        add(new Pair<>("TM-U330", Printer.TM_U330));
        add(new Pair<>("TM-L90", Printer.TM_L90));
        add(new Pair<>("TM-H6000", Printer.TM_H6000));
    }};

    /**
     * Returns -1 for a name that matches no series, including null.
     */
    public static int indexOf(String modelName) {
        if (modelName != null) {
            for (Pair<String, Integer> pair : seriesNames) {
                if (modelName.toUpperCase().startsWith(pair.first)) {
                    return pair.second;
                }
            }
        }
        return -1;
    }
}
