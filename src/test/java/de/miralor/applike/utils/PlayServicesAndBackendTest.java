package de.miralor.applike.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.Base64;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import unnamed.AppLog;
import unnamed.AppSettings;
import unnamed.AuthTokenStore;
import unnamed.FcmTokenUtils;

@RunWith(RobolectricTestRunner.class)
public class PlayServicesAndBackendTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final SharedPreferences settings = context.getSharedPreferences("applike-settings", Context.MODE_PRIVATE);

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag(AppLog.TAG).stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void playServicesCheckOffersToResolveAMissingInstall() {
        // Without the Play Services package the error is resolvable, and a dialog is shown.
        assertEquals(DeviceUtils.PLAY_SERVICES_RESOLVABLE, DeviceUtils.checkPlayServices(activity));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.cancel();
        // Runs the cancel handling, which must finish the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        DeviceUtilsTest.installPlayServices(context);
        assertEquals(DeviceUtils.PLAY_SERVICES_AVAILABLE, DeviceUtils.checkPlayServices(activity));
    }

    @Test
    public void safetyNetCheckStoresTheAttestationOfTheNonce() throws Exception {
        DeviceUtils.requestSafetyNetCheck(activity, new byte[16]);
        // Without Play Services a fixed text is stored in place of a result.
        assertEquals("play services unavailable", settings.getString("jws_result", null));

        DeviceUtilsTest.installPlayServices(context);
        // Clears the earlier text so only this attempt's result counts.
        settings.edit().clear().apply();
        // An 8-byte nonce fails: nothing is stored and the status code is logged.
        DeviceUtils.requestSafetyNetCheck(activity, new byte[8]);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(settings.getString("jws_result", null));
        assertTrue(logged("Could not request SafetyNet check due to ApiException (Status code: 10"));

        DeviceUtils.requestSafetyNetCheck(activity, "nonce-of-16bytes".getBytes("UTF-8"));
        shadowOf(Looper.getMainLooper()).idle();
        // The stored result is a JWS. Its middle part, in base64url, is the JSON payload, which
        // holds the nonce in standard base64.
        String payload = new String(Base64.getUrlDecoder().decode(settings.getString("jws_result", null).split("\\.")[1]), "UTF-8");
        assertTrue(payload, payload.contains(Base64.getEncoder().encodeToString("nonce-of-16bytes".getBytes("UTF-8"))));
    }

    @Test
    public void fcmIdIsSentUntilTheBackendTakesIt() throws Exception {
        MockWebServer backend = new MockWebServer();
        // The first answer is a 500, the second the default 200.
        backend.enqueue(new MockResponse().setResponseCode(500));
        backend.enqueue(new MockResponse());
        backend.start();
        AppSettings.setBackendUrl(context, "http://" + backend.getHostName() + ":" + backend.getPort());

        DeviceUtils.updateFCMIDIfNeeded(context);
        RecordedRequest failed = backend.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/device/fcm", failed.getPath());
        assertEquals("fcmRegistrationId=" + FcmTokenUtils.getFCMToken(context), failed.getBody().readUtf8());
        assertEquals(AuthTokenStore.getAuthToken(context), failed.getHeader("authorization"));
        // The request runs in the background, so this waits up to 2 s for the failure to be
        // logged.
        for (int wait = 0; wait < 100 && !logged("Could not update FCM id (Error code: 500)"); wait++) {
            Thread.sleep(20);
        }
        assertTrue(logged("Could not update FCM id (Error code: 500)"));

        DeviceUtils.updateFCMIDIfNeeded(context);
        assertEquals("POST", backend.takeRequest(5, TimeUnit.SECONDS).getMethod());
        SharedPreferences userData = context.getSharedPreferences("applike-user", Context.MODE_PRIVATE);
        // Success stores current_fcm_id in the user file. Waiting for it lets the next call see
        // the id as taken.
        for (int wait = 0; wait < 100 && !userData.contains("current_fcm_id"); wait++) {
            Thread.sleep(20);
        }

        DeviceUtils.updateFCMIDIfNeeded(context);
        // With the id already taken, no request is sent.
        assertNull(backend.takeRequest(500, TimeUnit.MILLISECONDS));
        backend.shutdown();
    }
}
