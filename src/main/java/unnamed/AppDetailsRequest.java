package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets an app's details from the backend; the listener hears of it on the main thread.
 */
public class AppDetailsRequest {

    public interface ResponseListener {
        void onSuccess(JSONObject jsonObject);

        void onFailure(int errorId);
    }

    public void getAppJSONForAppID(Context context, String appId, final ResponseListener listener) {
        // OkHttp calls back on its own threads, so every listener call is posted to the main
        // thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new OkHttpClient().newCall(BackendConnector.backendRequest(context, "apps", appId).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> listener.onFailure(BackendConnector.NETWORK_ERROR));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The response is closed on every path. code() can still be read after the close.
                try (response) {
                    if (response.isSuccessful()) {
                        JSONObject json = new JSONObject(response.body().string());
                        mainHandler.post(() -> listener.onSuccess(json));
                        return;
                    }
                } catch (IOException | JSONException e) {
                    AppLog.error("Could not read the app details", e);
                }
                // Reached on a non-2xx status. Also reached on a 2xx whose body can't be read or
                // isn't JSON; the listener then gets the 2xx code, not NETWORK_ERROR.
                mainHandler.post(() -> listener.onFailure(response.code()));
            }
        });
    }
}
