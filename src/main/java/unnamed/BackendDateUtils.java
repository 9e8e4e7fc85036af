package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the backend writes them: yyyy-MM-dd HH:mm:ss in UTC.
 */
public class BackendDateUtils {

    /** The date, or null when the text is not in the backend's format. */
    public static Date formatFromBackendDate(String text) {
        // A new format on every call, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Without this, the text would be read in the device's time zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // Text after the seconds is ignored. Empty or malformed text gives null.
            return format.parse(text);
        } catch (ParseException e) {
            AppLog.error("Not a backend date: " + text, e);
            return null;
        }
    }
}
