package unnamed;

import android.content.Context;

import de.miralor.applike.utils.DeviceUtils;

/**
 * The token the backend takes in the authorization header.
 */
public class AuthTokenStore {

    /** The register token of the device's advertising id, as JavaScript gets it too. */
    public static String getAuthToken(Context context) {
        // Worked out again on every call; nothing is cached here.
        return DeviceUtils.registerToken(context, DeviceUtils.readAdvertiserId(context));
    }
}
