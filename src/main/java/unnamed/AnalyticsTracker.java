package unnamed;

import android.content.Context;

/**
 * Records the app's analytics events, each with its name and values, through AppLog.
 */
public class AnalyticsTracker {

    public static void logAppStoreLaunched(Context context, String appId, String campaignId, String url, String reason) {
        logEvent(context, "app_store_launched", "appId=" + appId + ", campaignId=" + campaignId + ", url=" + url + ", reason=" + reason);
    }

    public static void logTrackingAborted(Context context, String appId, String campaignId, String reason) {
        logEvent(context, "tracking_aborted", "appId=" + appId + ", campaignId=" + campaignId + ", reason=" + reason);
    }

    public static void logNotificationClicked(Context context, String type) {
        logEvent(context, "notification_clicked", "type=" + type);
    }

    /**
     * Each event becomes one info line of the form "Event <name> (<values>)". A null value is
     * written as "null". Tests look for text such as "reason=success".
     */
    private static void logEvent(Context context, String name, String values) {
        AppLog.cinfo("Event " + name, values, context);
    }
}
