package unnamed;

import android.content.Context;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the device's data to the backend.
 */
public class BackendConnector {

    /** The code a failure callback gets when the backend could not be reached. */
    public static final int NETWORK_ERROR = -1;

    public interface FailureCallback {
        void onFailure(int returnCode);
    }

    /** A request to the path of the backend made of the given segments, with the authorization header. */
    static Request.Builder backendRequest(Context context, String... pathSegments) {
        // HttpUrl.get throws IllegalArgumentException when the stored backend url is not a valid
        // http or https url.
        HttpUrl.Builder url = HttpUrl.get(AppSettings.getBackendUrl(context)).newBuilder();
        for (String segment : pathSegments) {
            // Each segment is percent-encoded as exactly one segment, so a slash inside it adds no
            // level. For example, ("apps", id) gives <backend>/apps/<id>.
            url.addPathSegment(segment);
        }
        return new Request.Builder().url(url.build()).addHeader("authorization", AuthTokenStore.getAuthToken(context));
    }

    /**
     * Posts the form params to the backend; after a success the current push token is kept as
     * the one last sent, so that DeviceUtils.updateFCMIDIfNeeded does not send it again.
     */
    public void updateFCM(final Context context, String params, final FailureCallback callback) {
        // params is sent as it is, so the caller must url-encode it.
        Request request = backendRequest(context, "device", "fcm")
                .post(RequestBody.create(params, MediaType.get("application/x-www-form-urlencoded")))
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Both callbacks run on OkHttp's thread, not on the main thread.
                callback.onFailure(NETWORK_ERROR);
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
                if (response.isSuccessful()) {
                    // Stored in applike-user, the same file that holds the user's password.
                    context.getSharedPreferences("applike-user", Context.MODE_PRIVATE).edit()
                            .putString("current_fcm_id", FcmTokenUtils.getFCMToken(context)).apply();
                } else {
                    callback.onFailure(response.code());
                }
            }
        });
    }
}
