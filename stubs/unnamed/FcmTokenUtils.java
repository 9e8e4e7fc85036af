/*
 * Stand-in for the push service's registration token (Firebase Cloud Messaging): a token made
 * once and kept.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import de.miralor.applike.utils.DeviceUtils;

public class FcmTokenUtils {

    public static synchronized String getFCMToken(Context context) {
        SharedPreferences service = context.getSharedPreferences("fcm-service", Context.MODE_PRIVATE);
        String token = service.getString("token", null);
        if (token == null) {
            token = DeviceUtils.getRequestToken(64);
            service.edit().putString("token", token).apply();
        }
        return token;
    }
}
