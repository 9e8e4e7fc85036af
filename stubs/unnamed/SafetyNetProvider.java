/*
 * Stand-in for the SafetyNet attestation service of Google Play services. It answers with an
 * unsigned JWS whose payload holds the nonce, the time and the app's package name, and fails with
 * a developer error, as the service does, when the API key is empty or the nonce is shorter than
 * 16 bytes.
 */
package unnamed;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class SafetyNetProvider {

    public static final int DEVELOPER_ERROR = 10;

    private final Activity activity;

    private SafetyNetProvider(Activity activity) {
        this.activity = activity;
    }

    public static SafetyNetProvider getClient(Activity activity) {
        return new SafetyNetProvider(activity);
    }

    public ResultTask<AttestationApi.Response> attest(byte[] nonce, String apiKey) {
        if (apiKey == null || apiKey.isEmpty() || nonce == null || nonce.length < 16) {
            return new ResultTask<>(null, new PlayServicesApiException(DEVELOPER_ERROR, "An API key and a nonce of at least 16 bytes are needed"));
        }
        try {
            JSONObject payload = new JSONObject()
                    .put("nonce", Base64.getEncoder().encodeToString(nonce))
                    .put("timestampMs", System.currentTimeMillis())
                    .put("apkPackageName", activity.getPackageName());
            return new ResultTask<>(new AttestationApi.Response(encode("{\"alg\":\"none\"}") + "." + encode(payload.toString()) + "."), null);
        } catch (JSONException e) {
            return new ResultTask<>(null, e);
        }
    }

    private static String encode(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
