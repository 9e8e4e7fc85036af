package unnamed;

/**
 * What TrackingRedirectHelper's WebView client reports while it follows a tracking link.
 */
public interface TrackingRedirectCallback {

    /**
     * Comes once, after the client is set and before any page loads.
     */
    void onPrepared();

    void onFoundPlayStoreLink(String url);

    void onError(int errorCode);
}
