package de.miralor.applike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import online.appstation.app.R;

import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsMainActivityShowingTheBackendPage() {
        Context context = RuntimeEnvironment.getApplication();
        // Set before the activity starts, because onCreate reads the url only once.
        AppSettings.setBackendUrl(context, "http://localhost:8080");
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        // Started with the launcher's intent, as the launcher would do.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        WebView webView = activity.findViewById(R.id.mainWebView);
        // Robolectric loads no pages; the shadow only records the requested url.
        assertEquals("http://localhost:8080", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }
}
