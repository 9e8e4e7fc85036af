package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import de.miralor.applike.utils.DeviceUtils;

/**
 * The user's password: made once and kept.
 */
public class UserCredentials {

    /**
     * synchronized so that two first calls cannot make two different passwords. The stored value
     * is seen at once, even before apply() reaches disk.
     */
    public static synchronized String getUserPassword(Context context) {
        SharedPreferences userData = context.getSharedPreferences("applike-user", Context.MODE_PRIVATE);
        String password = userData.getString("password", null);
        if (password == null) {
            password = DeviceUtils.getRequestToken(32);
            userData.edit().putString("password", password).apply();
        }
        return password;
    }
}
