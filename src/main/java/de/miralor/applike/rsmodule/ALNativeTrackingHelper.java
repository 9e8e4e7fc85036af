package de.miralor.applike.rsmodule;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import de.miralor.applike.MainActivity;
import de.miralor.applike.TrackingActivity;

import unnamed.AppLog;

/**
 * React Native module that lets JavaScript start TrackingActivity and trigger clicks inside
 * MainActivity's WebView.
 */
public class ALNativeTrackingHelper extends ReactContextBaseJavaModule {
    //region Methods

    @Override
    public String getName() { return "ALNativeTrackingHelper"; }

    public ALNativeTrackingHelper(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * The extra keys must match those TrackingActivity checks in onCreate; no appdetails extra is
     * set, so TrackingActivity finishes once the store opens.
     */
    @ReactMethod
    public void performTracking(String trackingLink, String appId, String campaignId, String gaid) {
        Activity activity = getCurrentActivity();

        // Without an activity in the foreground the tracking is logged and dropped, as a click is.
        if (activity == null) {
            AppLog.error("Trying to perform tracking without activity", getReactApplicationContext());
            return;
        }
        Intent trackingIntent = new Intent(activity, TrackingActivity.class);

        trackingIntent.putExtra("trackingLink", trackingLink);
        trackingIntent.putExtra("appid", appId);
        trackingIntent.putExtra("campaignid", campaignId);
        trackingIntent.putExtra("gaid", gaid);

        activity.startActivity(trackingIntent);
    }

    @ReactMethod
    public void performAutoClick(String buttonText) {
        Activity activity = getCurrentActivity();

        // The click is forwarded only when MainActivity is in front; otherwise it is logged and
        // dropped.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).performClickInWebView(buttonText);
        } else {
            AppLog.error("Trying to perform click from wrong activity", getReactApplicationContext());
        }
    }

    //endregion
}
