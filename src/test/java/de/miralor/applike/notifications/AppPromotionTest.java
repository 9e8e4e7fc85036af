package de.miralor.applike.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.PersistableBundle;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import de.miralor.applike.TrackingActivity;
import de.miralor.aqt.database.AQTUsageDatabaseContentProvider;

import unnamed.AppLog;
import unnamed.AppSettings;
import unnamed.AuthTokenStore;

/** Images are decoded for real, so that data that is no image gives none. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class AppPromotionTest {

    /**
     * Worked numbers for the row checked later: at level 2 with 40 seconds, played_secs is the 600
     * booked for level 1 plus 40, so 640. current_level_time is the 1800 booked for level 2.
     */
    private static final String DETAILS = "{\"app_id\":\"com.example.game\",\"status\":{\"level\":2,\"seconds\":40},"
            + "\"usage_booking_data\":[{\"level\":1,\"seconds\":600},{\"level\":2,\"seconds\":1800}],"
            + "\"usage_booking_last_at\":\"\",\"installed_at\":\"2026-01-02 03:04:05\"}";

    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer backend = new MockWebServer();
    /**
     * The dispatcher reads these on every request, so a test sets them before runJob to fail the
     * details call or hide the big image.
     */
    private int detailsStatus = 200;
    private String bigImagePath = "/images/big.png";

    @Before
    public void startBackend() throws Exception {
        // This is a real PNG from the app's resources, so the native decoder yields a bitmap. The
        // path is relative to the directory the tests run in.
        byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_notification.png"));
        backend.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/apps/com.example.game")) {
                    return new MockResponse().setResponseCode(detailsStatus).setBody(DETAILS);
                }
                if (request.getPath().equals("/images/small.png") || request.getPath().equals(bigImagePath)) {
                    return new MockResponse().setBody(new Buffer().write(image));
                }
                // Any other path gets a 404, such as the big image once bigImagePath is changed.
                return new MockResponse().setResponseCode(404);
            }
        });
        backend.start();
        // Points the app at the mock server, which answers the details call and both image paths.
        AppSettings.setBackendUrl(context, "http://" + backend.getHostName() + ":" + backend.getPort());
    }

    @After
    public void stopBackend() throws Exception {
        backend.shutdown();
    }

    /** Starts the job as the job scheduler does and lets it poll until it posts or gives up and ends. */
    private NotificationManager runJob() throws Exception {
        PersistableBundle extras = new PersistableBundle();
        extras.putString(AppPromotion.paramAppTitle, "Example Game");
        extras.putString(AppPromotion.paramAppID, "com.example.game");
        extras.putString(AppPromotion.paramTrackingLink, "https://tracker.example/click?gaid={gaid}");
        extras.putString(AppPromotion.paramSmallURL, "/images/small.png");
        extras.putString(AppPromotion.paramBigURL, "/images/big.png");
        extras.putString(AppPromotion.paramPromoText, "Play and collect coins");
        extras.putString(AppPromotion.paramCampaingID, "campaign-7");
        JobParameters params = new JobParameters(null, null, 1, extras, null, null, 0, false, false, false, null, null, null);

        AppPromotion job = Robolectric.setupService(AppPromotion.class);
        // True tells the scheduler that the work goes on elsewhere and the job will call
        // jobFinished itself.
        assertTrue(job.onStartJob(params));

        // Three requests are expected: details, small image and big image, each carrying the
        // stored auth token. One missing after five seconds yields null and fails the test.
        String token = AuthTokenStore.getAuthToken(context);
        for (int i = 0; i < 3; i++) {
            assertEquals(token, backend.takeRequest(5, TimeUnit.SECONDS).getHeader("authorization"));
        }
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Runs at most 130 rounds, stopping once the job has finished. That gives the worker
        // thread 2.6 s of real sleep and delayed retries 13 s of main-looper time.
        for (int step = 0; step < 130 && !shadowOf(job).getIsJobFinished(); step++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // A job that never calls jobFinished fails here instead of hanging.
        assertTrue(shadowOf(job).getIsJobFinished());
        return notifications;
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag(AppLog.TAG).stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void postsThePromotionWhoseTapStartsTrackingTheApp() throws Exception {
        NotificationManager notifications = runJob();

        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Example Game", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Play and collect coins", notification.extras.getString(Notification.EXTRA_TEXT));
        // These are non-null only if both downloaded images decoded.
        assertNotNull(notification.getLargeIcon());
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));

        // Fires the content intent the way a tap on the notification does.
        notification.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TrackingActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://tracker.example/click?gaid={gaid}", tap.getStringExtra("trackingLink"));
        assertEquals("com.example.game", tap.getStringExtra("appid"));
        assertEquals("campaign-7", tap.getStringExtra("campaignid"));
        // Without Play Services the advertising id can't be read, so this placeholder is passed
        // on.
        assertEquals("errorReading", tap.getStringExtra("gaid"));
        // Spaces are dropped on both sides so JSON formatting doesn't count. This also strips the
        // space inside the install time.
        assertEquals(DETAILS.replace(" ", ""), tap.getStringExtra("appdetails").replace(" ", ""));

        // Starting TrackingActivity with the tapped intent writes the app's row.
        Robolectric.buildActivity(TrackingActivity.class, tap).setup();
        Uri trackedApps = Uri.parse("content://" + AQTUsageDatabaseContentProvider.AUTHORITY + "/tracked_apps/aqt_usage");
        try (Cursor row = context.getContentResolver().query(trackedApps, new String[]{"played_secs", "current_level_time"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(640, row.getInt(0));
            assertEquals(1800, row.getInt(1));
        }
    }

    @Test
    public void withoutAnImageNothingIsPostedOnceThePollingGivesUp() throws Exception {
        // Only the big image is missing now; the small one is still served.
        bigImagePath = "/images/missing.png";
        NotificationManager notifications = runJob();
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(logged("Could not get images for AppPromotion"));
    }

    @Test
    public void failedDetailsRequestIsLoggedWithItsCode() throws Exception {
        // The details call fails, so no image is fetched and nothing is posted.
        detailsStatus = 500;
        NotificationManager notifications = runJob();
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(logged("Error code: 500"));
    }
}
