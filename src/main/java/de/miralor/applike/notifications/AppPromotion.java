package de.miralor.applike.notifications;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import unnamed.AppDetailsRequest;
import unnamed.PromotedApp;
import unnamed.AuthTokenStore;
import unnamed.AppLog;
import unnamed.AppSettings;
import unnamed.NotificationHelper;

/**
 * Job that downloads both promotion images and the app details in parallel, then polls once per
 * second until all three arrive or about 10 seconds pass, and shows a notification.
 */
public class AppPromotion extends JobService {

    protected Bitmap smallBitmap = null;
    protected Bitmap bigBitmap = null;
    protected String appJson = "";

    /**
     * Each loader fills one bitmap field on the main thread; a failed download leaves the field
     * null.
     */
    final class BitmapLoader extends AsyncTask<PromotedApp, Void, Bitmap> {

        private boolean loadBig = false;
        private Context context;

        public BitmapLoader(boolean loadBig, Context context) {
            this.loadBig = loadBig;
            this.context = context;
        }

        private Bitmap downloadImage(PromotedApp... params) {

            // Exactly one PromotedApp is expected; anything else yields no image.
            if (params.length != 1) return null;

            try {
                PromotedApp selected = params[0];

                OkHttpClient imageClient = new OkHttpClient();

                String imageUrl = (loadBig) ? AppSettings.getBackendUrl(this.context) + selected.bigImage : AppSettings.getBackendUrl(this.context) + selected.smallImage;

                Request imageRequest = new Request.Builder()
                        .url(imageUrl)
                        .addHeader("authorization", AuthTokenStore.getAuthToken(this.context))
                        .build();

                Response response = imageClient.newCall(imageRequest).execute();

                // An HTTP error status with a body is still decoded; decodeStream returns null for
                // data that is not an image. The response is closed on every path.
                try (response) {
                    if (response.body() != null) {
                        return BitmapFactory.decodeStream(response.body().byteStream());
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected Bitmap doInBackground(PromotedApp... params) {
            return downloadImage(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (loadBig) {
                bigBitmap = bitmap;
            } else {
                smallBitmap = bitmap;
            }
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // The job is not rescheduled when stopped.
        return false;
    }

    private static Long pollIntervalMs = 1000L;
    private Long elapsedMs = 0L;
    /**
     * With 1000 ms polling, the runnable runs at most 12 times (elapsed 0 to 11000) before giving
     * up.
     */
    private Long timeoutMs = 10 * 1000L;

    public static String paramAppTitle = "app_title";
    public static String paramAppID = "app_id";
    public static String paramTrackingLink = "tracking_link";
    public static String paramSmallURL = "small_url";
    public static String paramBigURL = "big_url";
    public static String paramPromoText = "promo_text";
    public static String paramCampaingID = "campaign_id";

    @Override
    public boolean onStartJob(JobParameters params) {

        try
        {
            final PromotedApp promoData = new PromotedApp(
                    params.getExtras().getString(paramAppTitle),
                    params.getExtras().getString(paramAppID),
                    params.getExtras().getString(paramTrackingLink),
                    params.getExtras().getString(paramSmallURL),
                    params.getExtras().getString(paramBigURL),
                    params.getExtras().getString(paramPromoText),
                    params.getExtras().getString(paramCampaingID));

            // The small and the big image are loaded by separate tasks; the poll below waits for
            // both.
            new BitmapLoader(false, getApplicationContext()).execute(promoData);
            new BitmapLoader(true, getApplicationContext()).execute(promoData);

            new AppDetailsRequest().getAppJSONForAppID(this, promoData.appId, new AppDetailsRequest.ResponseListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if (jsonObject != null) {
                        appJson = jsonObject.toString();
                    }
                }

                @Override
                public void onFailure(int errorId) {
                    AppLog.error("Failed to get app details for AppPromotion", "Error code: " + errorId, getApplicationContext());
                }
            });

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    // An empty appJson means the details request has not succeeded yet.
                    if (smallBitmap != null && bigBitmap != null && !appJson.equals("")) {

                        NotificationHelper.createAppPromotionNotification(getApplicationContext(), smallBitmap, bigBitmap, promoData, appJson);
                        jobFinished(params, false);
                    } else if (elapsedMs <= timeoutMs) {

                        elapsedMs += pollIntervalMs;
                        handler.postDelayed(this, pollIntervalMs);
                    } else if (elapsedMs > timeoutMs) {
                        AppLog.error("Could not get images for AppPromotion", AppPromotion.this);
                        jobFinished(params, false);
                    }
                }

            }, pollIntervalMs);

            // The job stays running until the poll above calls jobFinished.
            return true;
        } catch (Exception e)
        {
            AppLog.error("Error onStart AppPromotionJob", e, this);
        }

        // Only reached when starting failed; no poll is pending, so the job ends here.
        return false;
    }
}
