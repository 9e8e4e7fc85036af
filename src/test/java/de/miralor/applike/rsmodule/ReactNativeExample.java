package de.miralor.applike.rsmodule;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.miralor.applike.MainActivity;

import online.appstation.app.R;

/**
 * Plays React Native's part for the app's two native modules (README:
 * mvn -q test -Dtest=ReactNativeExample). Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactNativeExample {

    @Test
    public void run() {
        ReactApplicationContext reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Resumed before any call, because tracking needs a current activity and auto click needs
        // that activity to be MainActivity.
        reactContext.onHostResume(mainActivity);

        List<NativeModule> modules = new ALNativePackage().createNativeModules(reactContext);
        // Indexes 0 and 1 follow the package's module order.
        ALNativeRegisterToken registerToken = (ALNativeRegisterToken) modules.get(0);
        ALNativeTrackingHelper trackingHelper = (ALNativeTrackingHelper) modules.get(1);
        System.out.println("Modules: " + registerToken.getName() + ", " + trackingHelper.getName());

        registerToken.getRegisterToken("38400000-8cf0-11bd-b23e-10b96e40000d",
                args -> System.out.println("getRegisterToken -> " + args[0]));

        trackingHelper.performAutoClick("Start");
        WebView webView = mainActivity.findViewById(R.id.mainWebView);
        // Prints the script run in the main WebView, or null if the click was refused.
        System.out.println("performAutoClick -> " + shadowOf(webView).getLastEvaluatedJavascript());

        trackingHelper.performTracking("https://tracker.example/click?gaid={gaid}", "com.example.game", "campaign-7",
                "38400000-8cf0-11bd-b23e-10b96e40000d");
        // The activity is started from mainActivity, so its shadow holds the intent.
        Intent started = shadowOf(mainActivity).getNextStartedActivity();
        System.out.println("performTracking -> " + started.getComponent().getClassName() + " " + started.getExtras());
    }
}
