package unnamed;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Follows a tracking link's redirects in a WebView until it reaches a store link.
 */
public class TrackingRedirectHelper {

    /** Stands in a tracking link for the device's advertising id. */
    public static final String ADVERTISER_ID_PLACEHOLDER = "{gaid}";

    /** The last redirect the WebView was let to load. */
    public static String lastRedirectUrl;

    public static String replaceGoogleAdvertiserId(String link, String gaid) {
        // Replaces every occurrence of the placeholder.
        return link.replace(ADVERTISER_ID_PLACEHOLDER, gaid);
    }

    public static boolean hasUrlReferrer(String url) {
        String referrer = Uri.parse(url).getQueryParameter("referrer");
        // An empty referrer parameter counts as none.
        return referrer != null && !referrer.isEmpty();
    }

    public static void prepareWebViewForTrackingRedirect(WebView webView, final TrackingRedirectCallback callback, Activity activity) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Store links never load in the WebView. Returning true stops the load.
                String storeLink = toStoreLink(Uri.parse(url));
                if (storeLink != null) {
                    callback.onFoundPlayStoreLink(storeLink);
                    return true;
                }
                // Only urls that are let through are recorded, so after a store link this still
                // holds the redirect before it.
                lastRedirectUrl = url;
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                callback.onError(errorCode);
            }
        });
        // Called before this method returns, so the caller may start loading from inside the
        // callback.
        callback.onPrepared();
    }

    /**
     * A market:// link as it is, the store's web details page as a market://details link, and
     * null for any other url.
     */
    private static String toStoreLink(Uri uri) {
        // Any market link counts, whatever its path.
        if ("market".equals(uri.getScheme())) {
            return uri.toString();
        }
        if ("play.google.com".equals(uri.getHost()) && "/store/apps/details".equals(uri.getPath())) {
            return "market://details?" + uri.getEncodedQuery();
        }
        return null;
    }
}
