package de.miralor.applike;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppSettings;

/**
 * Starts the app under Robolectric as the launcher does and prints what it shows (README:
 * mvn -q test -Dtest=StartApp [-Dbackend=http://host:port]). Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        // -Dbackend points the app at another server; without it, the app uses localhost:8080.
        AppSettings.setBackendUrl(context, System.getProperty("backend", "http://localhost:8080"));
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        System.out.println("Started " + activity.getClass().getName() + " (" + activity.getTitle() + ")");
        print(activity.findViewById(android.R.id.content), "  ");
    }

    private static void print(View view, String indent) {
        // Views without an id get no @name, because getResourceEntryName would throw for NO_ID.
        String id = view.getId() == View.NO_ID ? "" : " @" + view.getResources().getResourceEntryName(view.getId());
        // Only the loaded url can be shown, since Robolectric renders no page.
        String page = view instanceof WebView ? " loads " + shadowOf((WebView) view).getLastLoadedUrl() : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + page);
        // Depth-first, with each level indented two more spaces.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
