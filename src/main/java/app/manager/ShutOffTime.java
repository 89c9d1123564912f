package app.manager;

import io.sentry.Sentry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One store or delivery closing time as /App/GetShutOffs lists it. The times are in the format
 * ShutOffDialog sends them, e.g. "12/16/25 09:05PM".
 */
public class ShutOffTime {
    public int id;
    public String startTime;
    public String stopTime;

    public Date getStartDate() {
        return parseDate(startTime);
    }

    public Date getStopDate() {
        return parseDate(stopTime);
    }

    /**
     * Returns null for a value that does not parse; the failure is reported to Sentry.
     */
    private static Date parseDate(String time) {
        try {
            return new SimpleDateFormat("MM/dd/yy hh:mma", Locale.US).parse(time);
        } catch (Exception e) {
            Sentry.captureException(e);
            return null;
        }
    }
}
