package de.miralor.applike.rsmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import de.miralor.applike.MainActivity;
import de.miralor.applike.TrackingActivity;
import de.miralor.applike.utils.DeviceUtils;

import online.appstation.app.R;

import unnamed.AppLog;
import unnamed.AuthTokenStore;

@RunWith(RobolectricTestRunner.class)
public class ALNativePackageTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ReactApplicationContext reactContext = new ReactApplicationContext(context);
    /**
     * The tests rely on the package's module order: register token at index 0, tracking helper at
     * 1.
     */
    private final List<NativeModule> modules = new ALNativePackage().createNativeModules(reactContext);

    /**
     * Records the first argument of each callback, one entry per answer.
     */
    private List<Object> registerToken(String id) {
        List<Object> answers = new ArrayList<>();
        ((ALNativeRegisterToken) modules.get(0)).getRegisterToken(id, args -> answers.add(args[0]));
        return answers;
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag(AppLog.TAG).stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void registerTokenModuleAnswersOnceWithTheNativeToken() {
        assertEquals("ALNativeRegisterToken", modules.get(0).getName());

        List<Object> answers = registerToken("38400000-8cf0-11bd-b23e-10b96e40000d");
        assertEquals(1, answers.size());
        // The same id gives the same answer, and another id gives a different one.
        assertEquals(answers, registerToken("38400000-8cf0-11bd-b23e-10b96e40000d"));
        assertNotEquals(answers, registerToken("38400000-8cf0-11bd-b23e-10b96e40000e"));
        // Only the device's own advertiser id is answered with the stored auth token. Without Play
        // Services that id reads as "errorReading".
        assertEquals(List.of(AuthTokenStore.getAuthToken(context)), registerToken(DeviceUtils.readAdvertiserId(context)));
    }

    @Test
    public void trackingHelperStartsTrackingActivityOnlyFromAnActivityAndClicksOnlyInMainActivity() {
        ALNativeTrackingHelper trackingHelper = (ALNativeTrackingHelper) modules.get(1);
        assertEquals("ALNativeTrackingHelper", trackingHelper.getName());
        // No host activity has resumed yet, so nothing may be started.
        trackingHelper.performTracking("https://tracker.example/click", "com.example.game", "campaign-7", "gaid-1");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(logged("Trying to perform tracking without activity"));

        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Makes mainActivity the current activity the modules use.
        reactContext.onHostResume(mainActivity);

        trackingHelper.performTracking("https://tracker.example/click?gaid={gaid}", "com.example.game", "campaign-7", "gaid-1");
        Intent tracking = shadowOf(mainActivity).getNextStartedActivity();
        assertEquals(TrackingActivity.class.getName(), tracking.getComponent().getClassName());
        // The link is passed on unchanged; the {gaid} placeholder is not filled in here.
        assertEquals("https://tracker.example/click?gaid={gaid}", tracking.getStringExtra("trackingLink"));
        assertEquals("com.example.game", tracking.getStringExtra("appid"));
        assertEquals("campaign-7", tracking.getStringExtra("campaignid"));
        assertEquals("gaid-1", tracking.getStringExtra("gaid"));

        trackingHelper.performAutoClick("Start \"now\"");
        WebView webView = mainActivity.findViewById(R.id.mainWebView);
        // The click text becomes a JavaScript string literal with its quotes escaped, and it is
        // compared with ===.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("=== \"Start \\\"now\\\"\")"));

        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Another MainActivity exists, but the current activity is a TrackingActivity. The click
        // must be refused and no WebView gets script.
        reactContext.onHostResume(Robolectric.buildActivity(TrackingActivity.class).setup().get());
        trackingHelper.performAutoClick("Start");
        assertNull(shadowOf((WebView) other.findViewById(R.id.mainWebView)).getLastEvaluatedJavascript());
        assertTrue(logged("Trying to perform click from wrong activity"));
    }
}
