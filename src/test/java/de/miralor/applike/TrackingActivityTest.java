package de.miralor.applike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import de.miralor.aqt.database.AQTUsageDatabaseContentProvider;

import online.appstation.app.R;

import unnamed.AppLog;
import unnamed.TrackingRedirectHelper;

@RunWith(RobolectricTestRunner.class)
public class TrackingActivityTest {

    static final String APP_ID = "com.example.game";
    /**
     * A fixed advertising id, used to check that it replaces {gaid} in the loaded link.
     */
    static final String GAID = "38400000-8cf0-11bd-b23e-10b96e40000d";
    /**
     * Passed as appdetails, as the notification does. It needs only to yield one row for APP_ID.
     */
    static final String DETAILS = "{\"app_id\":\"com.example.game\",\"status\":{\"level\":2,\"seconds\":40},"
            + "\"usage_booking_data\":[{\"level\":1,\"seconds\":600},{\"level\":2,\"seconds\":1800}],"
            + "\"usage_booking_last_at\":\"\",\"installed_at\":\"2026-01-02 03:04:05\"}";

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<TrackingActivity> controller;
    private TrackingActivity activity;
    private WebView webView;

    @Before
    public void installStore() {
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    /**
     * Carries no appdetails, so it stands for a start that did not come from the notification.
     */
    static Intent trackingIntent(Context context) {
        return new Intent(context, TrackingActivity.class)
                .putExtra("trackingLink", "https://tracker.example/click?gaid={gaid}")
                .putExtra("appid", APP_ID)
                .putExtra("campaignid", "campaign-7")
                .putExtra("gaid", GAID);
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(TrackingActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.trackingWebView);
    }

    /** Plays the WebView's part: the url the page redirects to; true when the client kept it from loading. */
    private boolean redirect(String url) {
        // Calls the activity's own client directly, because Robolectric follows no redirects.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        return client.shouldOverrideUrlLoading(webView, url);
    }

    private void loadError() {
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", "https://tracker.example");
    }

    private String storeOpened() {
        // Takes the next started intent off the queue, so each start is seen once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getDataString();
    }

    static boolean logged(String text) {
        return ShadowLog.getLogsForTag(AppLog.TAG).stream().anyMatch(item -> item.msg.contains(text));
    }

    /**
     * Runs the main looper's delayed tasks that fall due within this time, such as the timeout.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void followsTheTrackingLinkToTheStoreWithItsReferrer() {
        start(trackingIntent(context));
        // {gaid} is replaced before the first load.
        assertEquals("https://tracker.example/click?gaid=" + GAID, shadowOf(webView).getLastLoadedUrl());

        // Ordinary redirects load in the WebView and return false. The Play details page is caught
        // and opened as a market link with its query intact.
        assertFalse(redirect("https://tracker.example/r1"));
        assertFalse(redirect("https://tracker.example/r2"));
        assertTrue(redirect("https://play.google.com/store/apps/details?id=" + APP_ID + "&referrer=utm_source%3Dads"));

        assertEquals("market://details?id=" + APP_ID + "&referrer=utm_source%3Dads", storeOpened());
        assertTrue(logged("reason=success"));
        assertTrue(activity.isFinishing());
        // The store page is not recorded as a redirect, so r2 stays the last one.
        assertEquals("https://tracker.example/r2", TrackingRedirectHelper.lastRedirectUrl);
    }

    @Test
    public void storeLinkWithoutReferrerOrForAnotherApp() {
        start(trackingIntent(context));
        redirect("market://details?id=" + APP_ID);
        assertEquals("market://details?id=" + APP_ID, storeOpened());
        assertTrue(logged("reason=referrer_missing"));

        // A fresh activity for each case. Both cases still open the store.
        start(trackingIntent(context));
        redirect("market://details?id=com.other.app&referrer=x");
        // A store link for another app is dropped, and APP_ID's plain page is opened instead.
        assertEquals("market://details?id=" + APP_ID, storeOpened());
        assertTrue(logged("reason=app_id_mismatch"));
    }

    @Test
    public void loadErrorsRetryThreeLoadsThenOpenThePlainStorePage() {
        start(trackingIntent(context));
        // Each error after the first load loads the link again, until three loads in all.
        for (int load = 2; load <= 3; load++) {
            // Load another url first, so the check below sees the link really loaded again.
            webView.loadUrl("about:blank");
            loadError();
            assertEquals("https://tracker.example/click?gaid=" + GAID, shadowOf(webView).getLastLoadedUrl());
            assertNull(storeOpened());
        }

        webView.loadUrl("about:blank");
        loadError();
        // The fourth error loads nothing more and opens the plain store page instead. idle(30)
        // then shows that the timeout was cancelled.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertEquals("market://details?id=" + APP_ID, storeOpened());
        assertTrue(logged("reason=network_error"));
        idle(30);
        assertFalse(logged("reason=timeout"));
    }

    @Test
    public void timeoutOpensThePlainStorePageUnlessAStoreLinkCameFirst() {
        start(trackingIntent(context));
        // Nothing opens at 11 seconds but the store does by 12, so the timeout lies in between.
        idle(11);
        assertNull(storeOpened());
        idle(1);
        assertEquals("market://details?id=" + APP_ID, storeOpened());
        assertTrue(logged("reason=timeout"));

        // Cleared so the timeout check below sees only the second activity's log.
        ShadowLog.clear();
        start(trackingIntent(context));
        redirect("market://details?id=" + APP_ID + "&referrer=r");
        // Drains the store intent so the next assert sees only a later start.
        storeOpened();
        idle(30);
        assertNull(storeOpened());
        assertFalse(logged("reason=timeout"));
    }

    @Test
    public void backAbortsTheTracking() {
        start(trackingIntent(context));
        // Back before any store link: nothing opens, even after the timeout would have fired.
        activity.onBackPressed();
        idle(30);
        assertNull(storeOpened());
        assertTrue(logged("Event tracking_aborted"));
    }

    @Test
    public void missingExtraLoadsNothing() {
        Intent intent = trackingIntent(context);
        // Removing one required extra is enough to stop any load.
        intent.removeExtra("gaid");
        start(intent);
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void withoutAStoreAppTheActivityStaysOpen() {
        shadowOf(context.getPackageManager()).removeActivity(new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity"));
        start(trackingIntent(context));
        redirect("market://details?id=" + APP_ID + "&referrer=r");
        assertNull(storeOpened());
        assertFalse(activity.isFinishing());
        assertTrue(logged("No Playstore installed"));
    }

    @Test
    public void fromTheNotificationTheAppIsTrackedAndMainActivityFollowsTheStore() {
        start(trackingIntent(context).putExtra("appdetails", DETAILS));
        assertTrue(logged("Event notification_clicked"));
        // One row for APP_ID, read through the content provider, shows the details were written.
        try (Cursor row = context.getContentResolver().query(Uri.parse("content://" + AQTUsageDatabaseContentProvider.AUTHORITY + "/tracked_apps/aqt_usage"), null, "app_id = ?", new String[]{APP_ID}, null)) {
            assertEquals(1, row.getCount());
        }

        redirect("market://details?id=" + APP_ID + "&referrer=r");
        assertEquals("market://details?id=" + APP_ID + "&referrer=r", storeOpened());
        // Started from the notification, the activity stays open after the store opens.
        assertFalse(activity.isFinishing());

        // Coming back from the store, the activity starts MainActivity with CLEAR_TOP.
        controller.pause().stop().restart().resume();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
