/*
 * Stand-in for Google Play services' ApiException: a failed call with its status code.
 */
package unnamed;

public class PlayServicesApiException extends Exception {

    private final int statusCode;

    public PlayServicesApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
