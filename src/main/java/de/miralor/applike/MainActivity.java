package de.miralor.applike;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import online.appstation.app.R;

import unnamed.AppSettings;
import unnamed.BaseActivity;

/**
 * The launcher activity: shows the backend's page in a WebView.
 */
public class MainActivity extends BaseActivity {

    private WebView mainWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mainWebView = findViewById(R.id.mainWebView);
        // performClickInWebView runs script in this page, so JavaScript must stay on.
        mainWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links and redirects inside this WebView instead of handing
        // them to a browser.
        mainWebView.setWebViewClient(new WebViewClient());
        mainWebView.loadUrl(AppSettings.getBackendUrl(this));
    }

    /**
     * Clicks the page's button whose text is buttonText.
     */
    public void performClickInWebView(String buttonText) {
        // JSONObject.quote turns the text into a quoted, escaped JavaScript string literal, so
        // quotes in buttonText cannot end it early. Only the first button whose trimmed text
        // matches is clicked. The true or false result is not read.
        mainWebView.evaluateJavascript("(function() {"
                + " var buttons = document.getElementsByTagName('button');"
                + " for (var i = 0; i < buttons.length; i++) {"
                + "  if (buttons[i].textContent.trim() === " + JSONObject.quote(buttonText) + ") { buttons[i].click(); return true; }"
                + " }"
                + " return false;"
                + "})()", null);
    }
}
