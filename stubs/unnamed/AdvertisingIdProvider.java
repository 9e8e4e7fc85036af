/*
 * Stand-in for the device's advertising-id service of Google Play services: it gives an id made
 * once and kept, and fails as the service does where Google Play services is missing.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdProvider {

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static synchronized Info getAdvertisingIdInfo(Context context) throws IOException {
        if (PlayServicesChecker.getInstance().isGooglePlayServicesAvailable(context) != PlayServicesChecker.SUCCESS) {
            throw new IOException("Google Play services is not available");
        }
        SharedPreferences service = context.getSharedPreferences("advertising-id-service", Context.MODE_PRIVATE);
        String id = service.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            service.edit().putString("id", id).apply();
        }
        return new Info(id);
    }
}
