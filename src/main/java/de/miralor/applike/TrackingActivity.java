package de.miralor.applike;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import de.miralor.applike.utils.DeviceUtils;

import online.appstation.app.R;

import unnamed.AppLog;
import unnamed.AnalyticsTracker;
import unnamed.TrackingRedirectCallback;
import unnamed.TrackingRedirectHelper;
import unnamed.BaseActivity;

/**
 * Opens a tracking link in a WebView, follows its redirects and hands the final store link to the
 * Play Store, falling back to the plain store page on timeout, repeated network errors or an app
 * id mismatch.
 */
public class TrackingActivity extends BaseActivity {

    private WebView trackingWebView;
    private String trackingLink, appId, campaignId, gaId;
    private int redirectAttempts;
    /**
     * Set before the store intent is started so the timeout and onResume can tell that the store
     * was already opened.
     */
    private boolean playStoreStarted = false;
    /**
     * Attempts are counted before each load, so with 2 the link is loaded up to three times
     * (attempts 0, 1 and 2) before the plain store page is used.
     */
    private final int maxRedirects = 2;

    private final Handler timeoutHandler = new Handler();
    /**
     * Fires 12 seconds after each load; opens the store page without referrer unless a redirect
     * already reached the store.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!playStoreStarted) {
                String url = "market://details?id=" + appId;
                AnalyticsTracker.logAppStoreLaunched(TrackingActivity.this, appId, campaignId, url, "timeout");
                startPlayStore(url);
            } else {
                AppLog.verbose("play store already started");
            }
        }
    };

    /**
     * Sets playStoreStarted only when some app can handle the intent; if none can, the flag stays
     * false and the activity stays open. Any throwable is logged rather than rethrown.
     */
    private void startPlayStore(String url) {
        try {
            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //check here if a play store exists
            if (playStoreIntent.resolveActivity(getPackageManager()) != null) {
                playStoreStarted = true;
                startActivity(playStoreIntent);
                // When opened from a promotion notification the activity is kept alive, so
                // onResume later sends the user to MainActivity.
                if (!getIntent().hasExtra("appdetails"))
                    finish();
            } else {
                AppLog.error("No Playstore installed, or Market deeplink changed: " + url, this);
            }
        } catch (Throwable t) {
            AppLog.error("Problem with Starting playstore from url: " + url, t, this);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clears every pending timeout so the store is not opened after the user has left.
        timeoutHandler.removeCallbacksAndMessages(null);
        AnalyticsTracker.logTrackingAborted(this, appId, campaignId, "null");
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking);

        final Intent intent = getIntent();

        try {

            // All four extras are required; if any is missing nothing is loaded and the activity
            // shows an empty layout.
            if (intent.hasExtra("trackingLink") && intent.hasExtra("appid") && intent.hasExtra("campaignid") && intent.hasExtra("gaid")) {

                this.trackingLink = intent.getStringExtra("trackingLink");
                this.appId = intent.getStringExtra("appid");
                this.campaignId = intent.getStringExtra("campaignid");
                this.gaId = intent.getStringExtra("gaid");

                trackingWebView = findViewById(R.id.trackingWebView);

                // finish() only schedules closing, so the code below still runs with a null
                // WebView and its failure is caught by the outer handler.
                if (trackingWebView == null){
                    this.finish();
                }
                AppLog.cinfo("Start tracking", "appId: " + appId + ", link: " + trackingLink, this);

                // Only the notification path passes appdetails; it records the app to track before
                // the redirect starts.
                if (intent.hasExtra("appdetails")) {
                    AnalyticsTracker.logNotificationClicked(this, "app_promotion");
                    DeviceUtils.insertGameToTrack(TrackingActivity.this, intent.getStringExtra("appdetails"), true);
                }

                trackingLink = TrackingRedirectHelper.replaceGoogleAdvertiserId(trackingLink, gaId);

                TrackingRedirectHelper.prepareWebViewForTrackingRedirect(trackingWebView, new TrackingRedirectCallback() {
                    @Override
                    public void onPrepared() {
                        try {
                            // Same retry rule as in onError: load again while attempts are at most
                            // maxRedirects, otherwise open the plain store page.
                            if (redirectAttempts <= maxRedirects) {
                                redirectAttempts++;
                                trackingWebView.loadUrl(trackingLink);
                                // Each load posts its own timeout; onError removes it before
                                // retrying, otherwise two timeouts could be pending.
                                timeoutHandler.postDelayed(timeoutRunnable, 12 * 1000);
                            } else {
                                AppLog.error("No automatic redirect for tracking link successfull because of network errors (default playstore started) for app:" + appId, trackingLink, null, TrackingActivity.this);
                                final String url = "market://details?id=" + appId;
                                AnalyticsTracker.logAppStoreLaunched(TrackingActivity.this, appId, campaignId, url, "network_error");
                                startPlayStore(url);
                            }

                        } catch (Exception e) {
                            AppLog.error("Error loadWebView", e, TrackingActivity.this);
                        }
                    }

                    @Override
                    public void onFoundPlayStoreLink(String url) {

                        // Marked before startPlayStore so a timeout firing meanwhile does not open
                        // the store a second time.
                        playStoreStarted = true;


                        // A final url without the expected app id is not trusted to open the right
                        // app, so the plain store page is used instead.
                        if(!url.contains(appId)){
                            // fall back to the plain store page without referrer
                            AnalyticsTracker.logAppStoreLaunched(TrackingActivity.this, appId, campaignId, url, "app_id_mismatch");
                            AppLog.error("Final url does not include appString. Start PlayStore without referrer link for appId: "+appId, "directLink: " + trackingLink, null, TrackingActivity.this);
                            url = "market://details?id=" + appId;
                        }
                        else if(TrackingRedirectHelper.hasUrlReferrer(url)){
                            AnalyticsTracker.logAppStoreLaunched(TrackingActivity.this, appId, campaignId, url, "success");
                            AppLog.cinfo("Start PlayStore with referrer url: " + url, TrackingActivity.this);
                        } else {
                            AnalyticsTracker.logAppStoreLaunched(TrackingActivity.this, appId, campaignId, url, "referrer_missing");
                            AppLog.cinfo("Start PlayStore without referrer after redirect url: " + url + " and previous url: "+TrackingRedirectHelper.lastRedirectUrl, TrackingActivity.this);
                        }

                        startPlayStore(url);
                    }

                    @Override
                    public void onError(int errorCode) {
                        // Only the error that exhausts the retries is logged; earlier errors just
                        // retry.
                        if (redirectAttempts > maxRedirects) {
                            AppLog.error("Error while Loading Tracking Link in WebViewClient for code:" + errorCode + " :app:" + appId, trackingLink, null, TrackingActivity.this);
                        }
                        // network error: cancel the pending timeout
                        if (timeoutRunnable != null) {
                            timeoutHandler.removeCallbacks(timeoutRunnable);
                        }
                        // network error: retry loading the tracking link up to the limit
                        try {
                            if (redirectAttempts <= maxRedirects) {
                                redirectAttempts++;
                                trackingWebView.loadUrl(trackingLink);
                                timeoutHandler.postDelayed(timeoutRunnable, 12 * 1000);
                            } else {
                                AppLog.error("No automatic redirect for tracking link successfull because of network errors (default playstore started) for app:" + appId, trackingLink, null, TrackingActivity.this);
                                final String url = "market://details?id=" + appId;
                                AnalyticsTracker.logAppStoreLaunched(TrackingActivity.this, appId, campaignId, url, "network_error");
                                startPlayStore(url);
                            }
                        } catch (Exception e) {
                            AppLog.error("Error loadWebView", e, TrackingActivity.this);
                        }
                    }
                }, this);
            }
        } catch (Exception e) {
            AppLog.error("Error loading webview", e, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // After returning from the store, MainActivity is brought to the front and activities
        // above it are cleared.
        if (playStoreStarted) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainIntent);
        }
    }

    @Override
    protected void onDestroy() {
        // A timeout still pending must not open the store for a closed activity.
        timeoutHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
