package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in SharedPreferences.
 */
public class AppSettings {

    /** The backend the app talks to, unless the backend_url setting names another. */
    public static final String DEFAULT_BACKEND_URL = "https://api.promo-service.example";

    private static SharedPreferences preferences(Context context) {
        // All settings share this one file, which is readable only by this app's uid.
        return context.getSharedPreferences("applike-settings", Context.MODE_PRIVATE);
    }

    public static String getBackendUrl(Context context) {
        // A stored backend_url always wins over the default. The tests use this to point the app
        // at a local server.
        return preferences(context).getString("backend_url", DEFAULT_BACKEND_URL);
    }

    public static void setBackendUrl(Context context, String url) {
        // apply() writes to disk in the background. Readers in this process see the new value at
        // once.
        preferences(context).edit().putString("backend_url", url).apply();
    }

    public static String getAdvertisingId(Context context) {
        // Null until an id has been stored.
        return preferences(context).getString("advertising_id", null);
    }

    public static void setAdvertisingId(Context context, String advertisingId) {
        preferences(context).edit().putString("advertising_id", advertisingId).apply();
    }

    public static boolean isGAIDErrorAlreadySend(Context context) {
        return preferences(context).getBoolean("gaid_error_send", false);
    }

    public static void setGAIDerrorAlreadySend(Context context, boolean send) {
        preferences(context).edit().putBoolean("gaid_error_send", send).apply();
    }

    public static boolean isAppInTesting(Context context) {
        return preferences(context).getBoolean("app_in_testing", false);
    }

    /**
     * The caller decides what an unset flag means.
     */
    public static boolean isUsageStatsManagerActive(Context context, boolean defaultValue) {
        return preferences(context).getBoolean("usage_stats_manager_active", defaultValue);
    }

    public static void setJwsResult(Context context, String jwsResult) {
        preferences(context).edit().putString("jws_result", jwsResult).apply();
    }
}
