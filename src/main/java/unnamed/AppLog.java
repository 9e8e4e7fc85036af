package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * The app's log: every message goes to android.util.Log under one tag, with its details and the
 * throwable where given.
 */
public class AppLog {

    /**
     * All lines share this tag, and the tests find their entries by it.
     */
    public static final String TAG = "AppLike";

    public static void verbose(String message) {
        Log.v(TAG, message);
    }

    public static void cinfo(String message, Context context) {
        Log.i(TAG, message);
    }

    public static void cinfo(String message, String details, Context context) {
        // For example, cinfo("Event x", "type=a", c) logs "Event x (type=a)".
        Log.i(TAG, message + " (" + details + ")");
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    public static void error(String message, Context context) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable throwable, Context context) {
        Log.e(TAG, message, throwable);
    }

    public static void error(String message, String details, Context context) {
        Log.e(TAG, message + " (" + details + ")");
    }

    public static void error(String message, String details, Throwable throwable, Context context) {
        Log.e(TAG, message + " (" + details + ")", throwable);
    }
}
