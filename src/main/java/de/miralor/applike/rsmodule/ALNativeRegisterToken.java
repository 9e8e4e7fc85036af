package de.miralor.applike.rsmodule;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import de.miralor.applike.utils.DeviceUtils;

/**
 * React Native module exposing the register token lookup to JavaScript under the name
 * ALNativeRegisterToken.
 */
public class ALNativeRegisterToken extends ReactContextBaseJavaModule {
    //region Methods

    private ReactApplicationContext context;

    public ALNativeRegisterToken(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @Override
    public String getName() {
        return "ALNativeRegisterToken";
    }

    @ReactMethod
    public void getRegisterToken(String googleAdID, Callback callback) {

        // Runs on the bridge thread that calls the method; the token is passed back to JavaScript
        // through the callback, once per call.
        String authToken = DeviceUtils.registerToken(context, googleAdID);
        callback.invoke(authToken);
    }

    //endregion
}
