package de.miralor.applike.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import online.appstation.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AdvertisingIdProvider;
import unnamed.AppLog;
import unnamed.AppSettings;
import unnamed.AttestationApi;
import unnamed.BackendConnector;
import unnamed.BackendDateUtils;
import unnamed.FcmTokenUtils;
import unnamed.FinishedCallback;
import unnamed.PlayServicesApiException;
import unnamed.PlayServicesChecker;
import unnamed.PromotedApp;
import unnamed.ResultTask;
import unnamed.SafetyNetProvider;
import unnamed.TaskFailureListener;
import unnamed.TaskSuccessListener;
import unnamed.TrackingDatabaseHelper;
import unnamed.UserCredentials;

/**
 * Provides useful methods for getting something like the device id or the advertising id
 */
public class DeviceUtils {

    public static final String DEFAULT_DEVICE_TYPE = "phone";
    public static final String DEFAULT_ADVERTISER_ID = "errorReading";
    private static String advertisingIdCache;

    /**
     * Return a JSON object with all important information
     *
     * @return Return a JSON object with all important information
     */
    public static JSONObject getDeviceParams(Context context) throws JSONException {
        JSONObject obj = new JSONObject();

        Point displaySize = getDisplaySize(context);

        obj.put("androidId", getAndroidId(context));
        obj.put("password", UserCredentials.getUserPassword(context));
        // The device id is always sent empty.
        obj.put("deviceId", "");
        obj.put("advertiserId", readAdvertiserId(context));
        obj.put("fcmRegistrationId", FcmTokenUtils.getFCMToken(context));
        obj.put("osVersion", System.getProperty("os.version"));
        obj.put("osApiLevel", String.valueOf(Build.VERSION.SDK_INT));
        obj.put("deviceName", Build.DEVICE);
        obj.put("modelName", Build.MODEL);
        obj.put("productName", Build.PRODUCT);
        obj.put("displayWidth", String.valueOf(displaySize.x));
        obj.put("displayHeight", String.valueOf(displaySize.y));
        obj.put("locale", Locale.getDefault().toString());
        obj.put("architecture", System.getProperty("os.arch"));

        String abis;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abis = TextUtils.join(",", Build.SUPPORTED_ABIS);
        } else {
            // Older devices report a second ABI as "unknown" when there is none. That value is
            // left out so no bogus entry is joined.
            abis = Build.CPU_ABI + ("unknown".equals(Build.CPU_ABI2 ) ? "" : "," + Build.CPU_ABI2);
        }

        obj.put("abis", abis);
        obj.put("dataDir", context.getApplicationInfo().dataDir);

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service the country code is sent as an empty string.
        String countryCode = tm != null ? tm.getSimCountryIso() : "";
        obj.put("countryCode",countryCode);

        //Check if device is rooted
        if(isDeviceRooted()) {
            obj.put("rooted", "true");
        }

        obj.put("type",getDeviceType(context));

        return obj;
    }

    /**
     * Return a random sequence of hex chars
     * @param length how long the token
     * @return the random hex string
     */
    public static String getRequestToken(int length) {
        Random random = new SecureRandom();
        StringBuilder stringBuilder = new StringBuilder();
        // Integer.toHexString drops leading zeros, so each int adds between 1 and 8 characters.
        // The loop keeps appending until there are at least length characters, and the substring
        // then trims the surplus. A length of 0 gives "". A negative length makes substring throw.
        while (stringBuilder.length() < length) { // length of the random string.
            stringBuilder.append(Integer.toHexString(random.nextInt()));
        }
        return stringBuilder.toString().substring(0, length); // return the random string of hex chars
    }

    public static native int getNumberAccounts();


    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static {
        try{
            // A load failure is only logged. The native methods in this class will then throw
            // UnsatisfiedLinkError when they are called.
            System.loadLibrary("ed");
        } catch (Throwable t) {
            AppLog.error("Couldn't load ed library",t);
        }
    }

    public static native String registerToken(Context context, String token);

    /**
     * Get the overall size of free space.
     *
     * @param context ApplicationContext
     * @return Overall free space in megabytes
     */
    public static long getFreeSpaceOnDevice(Context context) {
        // Usable space on internal storage is counted in bytes.
        long size = new File(context.getFilesDir().getAbsoluteFile().toString()).getUsableSpace();
        File externalFilesDir;
        // External space is added only when it is not emulated. Emulated external storage shares
        // the internal partition, so adding it would count the same bytes twice.
        if (!Environment.isExternalStorageEmulated() && (externalFilesDir = context.getExternalFilesDir(null)) != null) {
            size += externalFilesDir.getFreeSpace();
        }
        // Integer division converts bytes to whole megabytes and rounds down. For example,
        // 1,572,864,000 bytes becomes 1500.
        return size/1024/1024;
    }

    /**
     * Get the device locale
     *
     * @return The language locale as String
     */
    public static String getDeviceLocale(Context context) {
        // The system resources' locale is used, so an app-level locale override is ignored.
        return Resources.getSystem().getConfiguration().locale.toString();
    }

    /**
     * Get the device type
     *
     * @return phone or tablet
     */
    public static String getDeviceType(Context context) {
        // The tablet flag comes from a resource boolean, so resource qualifiers decide the value
        // for each configuration.
        if(context.getResources().getBoolean(R.bool.isTablet)) {
            return "tablet";
        }
        return DEFAULT_DEVICE_TYPE;
    }

    /**
     * Get information about display size
     *
     * @return Get information about display size
     */
    public static Point getDisplaySize(Context context) {
        // Without a WindowManager the size stays 0x0, and callers receive "0" for both dimensions.
        Point size = new Point(0,0);
        WindowManager wm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        if(wm == null) {
            return size;
        }
        // From API 17 the real size includes system decorations such as the navigation bar. Older
        // levels report only the app's usable area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wm.getDefaultDisplay().getRealSize(size);
        }
        else {
            wm.getDefaultDisplay().getSize(size);
        }
        return size;
    }

    /**
     * Check if every requirement is given
     *
     * @return True if everything is given, false otherwise
     */
    public static boolean isUsageAllowed(Context context) {
        //Under 21 everything is allowed
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP
                && !AppSettings.isUsageStatsManagerActive(context, false)
                || AppSettings.isAppInTesting(context)) {
            return true;
        }

        //Is usage stats allowed

        try {
            ApplicationInfo applicationInfo =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(),
                            0);
            int mode = AppOpsManager.MODE_DEFAULT;
            AppOpsManager appOpsManager =
                    (AppOpsManager) context.getSystemService(
                            Context.APP_OPS_SERVICE);
            if (appOpsManager != null) {
                mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        applicationInfo.uid, applicationInfo.packageName);
            }
            // MODE_DEFAULT means the app-op has no explicit setting, so the manifest permission
            // grant decides. When the AppOpsManager is unavailable, mode also stays at default and
            // the same permission check applies.
            if (mode == AppOpsManager.MODE_DEFAULT) {
                return context.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS)
                        == PackageManager.PERMISSION_GRANTED;
            } else {
                return mode == AppOpsManager.MODE_ALLOWED;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Hide keyboard on activity screen
     */
    public static void hideSoftKeyboard(Activity activity) {
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if(activity.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }


    /**
     * Initialize the advertising id and send it into the shared preferences
     *
     * @param context The application context
     * @param callback Callback if the task finished
     */
    public static void initAdvertisingId(final Context context, final FinishedCallback callback) {
        // The lookup runs only when no id is stored yet. Either way the callback is invoked
        // exactly once.
        if (AppSettings.getAdvertisingId(context) == null) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdvertisingIdProvider.Info adInfo = AdvertisingIdProvider.getAdvertisingIdInfo(context);
                        if (adInfo.getId() != null) {
                            AppSettings.setAdvertisingId(context, adInfo.getId());
                            // Clearing the flag lets the next failure be logged again.
                            AppSettings.setGAIDerrorAlreadySend(context, false);
                        } else {
                            AppLog.error("Advertising id is null", "Called from main thread: " + false, context);
                        }
                    } catch (Exception e) {
                        // The flag limits error logging to the first failure until a successful
                        // read resets it.
                        if (!AppSettings.isGAIDErrorAlreadySend(context)) {
                            AppLog.error("Could not read the advertising id", e, context);
                            AppSettings.setGAIDerrorAlreadySend(context, true);
                        }
                    } finally {
                        // finally guarantees the callback fires on success, on a null id and on an
                        // exception.
                        callback.finished();
                    }
                }
            });
        } else {
            callback.finished();
        }
    }

    /**
     * Return the advertising id and send it into the shared preferences,
     * if it is not already in.
     *
     * This method get's the AdvertisingId from a static cache, if it's not
     * there already it will be set to the static cache variable.
     *
     * @param context The application context
     * @return the advertising id as a string
     */
    public static String readAdvertiserId(Context context) {
        if (advertisingIdCache == null) {
            advertisingIdCache = AppSettings.getAdvertisingId(context);
        }
        // The provider lookup only runs off the main thread. On the main thread the cached or
        // stored id is returned without refreshing it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            if (context != null && !AppSettings.isAppInTesting(context)) {
                try {
                    String id = AdvertisingIdProvider.getAdvertisingIdInfo(context.getApplicationContext()).getId();
                    // When a new id differs from the cache, it is written to both the preferences
                    // and the cache, so later main-thread calls see it.
                    if (!id.equals(advertisingIdCache)) {
                        AppLog.cinfo("Advertising id changed", "New: " + id + ", old: " + advertisingIdCache, context);
                        AppSettings.setAdvertisingId(context, id);
                        advertisingIdCache = id;
                    }
                } catch (Exception e) {
                    AppLog.error("Could not read the advertising id", e);
                }
            }
        }
        // DEFAULT_ADVERTISER_ID is returned when no id has ever been stored or read.
        if (advertisingIdCache == null) {
            return DEFAULT_ADVERTISER_ID;
        }
        return advertisingIdCache;
    }

    /**
     * Check if wifi is connected
     *
     * @return True if wifi is connected, false otherwise
     */
    public static boolean isWifiConnected(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            return false;
        } else {
            // A network id of -1 means Wi-Fi is on but not associated with any network.
            return !(wifiManager.getConnectionInfo().getNetworkId() == -1);
        }
    }

    /**
     * Get the generated id for the device from the shared preferences
     *
     * @return The generated id or uuid
     */
    public static String getDeviceUUID(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "applike-user", Context.MODE_PRIVATE);
        // The literal "uuid" is returned when no uuid has been saved yet.
        return sharedPref.getString("uuid", "uuid");
    }

    /**
     * Insert a new game to the database.
     * The game will be tracked by applike.
     *
     * @param context Application context
     * @param params JSON request string
     * @param installed True if a game that is not installed yet shall be stored as candidate
     */
    public static void insertGameToTrack(Context context,String params,boolean installed) {
        if(Boolean.parseBoolean("false")) {
            return;
        }

        // A null result means the JSON could not be read, and nothing is written to the tracking
        // database.
        PromotedApp appEntity = parsePromotedApp(params,installed);

        if(appEntity == null) {
            return;
        }

        TrackingDatabaseHelper.getHelper(context).insertAppToTrack(context, appEntity);
    }

    /**
     * Checks if the current time is in the range of seven days before and after the provided date.
     * Used to ensure a minimal security.
     *
     * @param date The date that sb tried to send to the server.
     * @return True if it's in the time range.
     */
    public static boolean isLocalTimeValid(Date date) {
        Date now = Calendar.getInstance().getTime();
        // 604800000 ms is 7 days (7 * 24 * 3600 * 1000). Both bounds are exclusive, so a time
        // exactly 7 days away counts as invalid.
        Date dbefore = new Date(date.getTime() - 604800000L);
        Date dafter =  new Date(date.getTime() + 604800000L);
        return now.after(dbefore) && now.before(dafter);
    }

    /**
     * Parse the given json to an instance of PromotedApp Entity.
     *
     * @param jsonData the json String containing information about an app been played.
     * @return an instance of PromotedApp Entity or null if an error occurs.
     */
    private static PromotedApp parsePromotedApp(String jsonData, boolean isCandidate) {
        PromotedApp promotedApp = new PromotedApp();
        try {
            JSONObject obj = new JSONObject(jsonData);
            promotedApp.setAppId(obj.getString("app_id"));
            JSONArray array = obj.getJSONArray("usage_booking_data");
            int currentLevel = obj.getJSONObject("status").getInt("level");
            int timeUntilCurrentLevel = 0;
            if (currentLevel > 1) {
                // Level N's booking entry is at index N - 1. So the time already reached before
                // the current level is the "seconds" of entry N - 2. For example, at level 3 with
                // status seconds 40 and entry 1 holding 600, the played time is 640. Level 1 adds
                // nothing.
                timeUntilCurrentLevel = array.getJSONObject(currentLevel - 2).getInt("seconds");
            }
            int currentPlayingTime = obj.getJSONObject("status").getInt("seconds") + timeUntilCurrentLevel;
            promotedApp.setPlayedSecs(currentPlayingTime);
            promotedApp.setCurrentLevel(currentLevel);
            String lastBook = obj.getString("usage_booking_last_at");
            Date lastBookedTime;
            // The empty check keeps "" away from the backend date parser.
            if (!lastBook.equals("")) {
                lastBookedTime = BackendDateUtils.formatFromBackendDate(lastBook);
            }
            else {
                lastBookedTime = null;
            }
            // A missing or empty "usage_booking_last_at" is stored as 0 rather than null.
            promotedApp.setLastTimeBooked(lastBookedTime == null ? 0 : lastBookedTime.getTime());
            // The installed codes are 1 when "installed_at" is non-empty, 0 for a candidate that
            // is not yet installed (stamped with the current time), and 2 for a non-candidate that
            // is not installed.
            if (!obj.getString("installed_at").isEmpty()) {
                promotedApp.setInstalled(1);
            }
            else {
                if (isCandidate) {
                    promotedApp.setInstalled(0);
                    Date now = new Date();
                    promotedApp.setCandidateDate(now);
                }
                else {
                    promotedApp.setInstalled(2);
                }
            }

            array = obj.optJSONArray("usage_booking_data");

            // The last entry is taken as the top level, so its "level" and "seconds" become the
            // maximum level and its time. An empty array makes index -1 throw, which returns null.
            JSONObject lastLevel = array.getJSONObject(array.length() - 1);
            promotedApp.setMaxLevel(lastLevel.getInt("level"));
            promotedApp.setMaxLevelTime(lastLevel.getInt("seconds"));

            // Uses the same N - 1 indexing as above. A level of 0, or one past the array's end,
            // throws JSONException, and the method then returns null.
            promotedApp.setCurrentLevelTime(array.getJSONObject(currentLevel - 1).getInt("seconds"));
        } catch (JSONException e) {
            AppLog.error("Could not convert json to promoted app entity", e);
            return null;
        }

        return promotedApp;
    }

    /**
     * Returns an arranged string which has the Application id,
     * without the .debug if it is in debug mode
     *
     * @return clean application id
     */
    public static String getCleanAppId() {
        return "online.appstation.app".replace(".debug", "");
    }


    /**
     * Checks the root state of the device.
     * @return true if a su binary or Superuser app was found
     */
    public static boolean isDeviceRooted() {
        String[] paths = { "/system/app/Superuser.apk", "/sbin/su",
                "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
                "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su" };
        // Detection only checks whether any of these fixed paths exists. It returns on the first
        // hit.
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    /**
     * Checks if the service shall be allowed
     *
     * @return true if the service shall be allowed, false if not
     */
    public static boolean isServiceAllowed(Context context) {
        SharedPreferences userData = context.getSharedPreferences("applike-user", Context.MODE_PRIVATE);
        // Defaults to false until setServiceAllowed has written true.
        return userData.getBoolean("service_allowed", false);
    }

    /**
     * Allows the service
     *
     * @param context the context to write the data in
     */
    public static void setServiceAllowed(Context context) {
        SharedPreferences userData = context.getSharedPreferences("applike-user", Context.MODE_PRIVATE);
        userData.edit().putBoolean("service_allowed", true).apply();
    }


    /**
     * Saves uuid in shared prefs.
     *
     * @param context context to write the data in
     * @param uuid the UUID of the device
     */
    public static void setDeviceUUID(Context context, String uuid) {
        SharedPreferences userData = context.getSharedPreferences("applike-user", Context.MODE_PRIVATE);
        userData.edit().putString("uuid", uuid).apply();
    }

    public static final int PLAY_SERVICES_RESOLVABLE = -1;
    public static final int PLAY_SERVICES_UNAVAILABLE = 0;
    public static final int PLAY_SERVICES_AVAILABLE = 1;
    public static final int RESULT_GOOGLE_PLAY_SERVICES_RESOLVED = 9881;

    /**
     * Checks if player play services available:
     */
    public static int checkPlayServices(final Activity activity) {

        PlayServicesChecker playServicesChecker = PlayServicesChecker.getInstance();
        final int resultCode = playServicesChecker.isGooglePlayServicesAvailable(activity);
        // SUCCESS means the services are available. Any other code is either resolvable
        // through a dialog or reported as unavailable.
        if (resultCode != PlayServicesChecker.SUCCESS) {
            if (playServicesChecker.isUserResolvableError(resultCode)) {
                Dialog dialog = playServicesChecker.getErrorDialog(activity, resultCode, RESULT_GOOGLE_PLAY_SERVICES_RESOLVED, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the resolution dialog closes the activity, so the caller must
                        // not rely on the activity staying open.
                        activity.finish();
                    }
                });
                dialog.show();
                // A resolvable result comes back from the dialog under
                // RESULT_GOOGLE_PLAY_SERVICES_RESOLVED.
                return PLAY_SERVICES_RESOLVABLE;
            } else {
                return PLAY_SERVICES_UNAVAILABLE;
            }
        }
        return PLAY_SERVICES_AVAILABLE;
    }


    /**
     * Simple method, to check if package is installed
     * @param context activity context
     * @param pkgName package name
     * @return true if is installed, false otherwise
     */
    public static boolean isPackageInstalled(Context context, String pkgName)    {
        PackageManager packageManager;
        boolean isInstalled;
        packageManager = context.getPackageManager();
        try {
            // NameNotFoundException is the only signal used for "not installed".
            packageManager.getPackageInfo(pkgName, 0);
            isInstalled = true;
        }
        catch (PackageManager.NameNotFoundException e){
            isInstalled = false;
        }

        return isInstalled;
    }

    /**
     * Requests the JWS Integrity check via the GMS library play-services-safetynet.
     *
     * @param nonce nonce of the request
     */
    public static void requestSafetyNetCheck(final Activity activity, byte[] nonce) {

        // Without play services no attestation is attempted, and a fixed marker string is stored
        // in place of a JWS result.
        if (PlayServicesChecker.getInstance().isGooglePlayServicesAvailable(activity) == PlayServicesChecker.SUCCESS) {
            AppLog.cinfo("Play services are available", activity);
            String APP_API_KEY = activity.getString(R.string.safetynet_api_key);

            ResultTask<AttestationApi.Response> task = SafetyNetProvider.getClient(activity).attest(nonce, APP_API_KEY);

            // Both listeners are bound to the activity, so they are dropped if the activity stops
            // before the task completes.
            task.addOnSuccessListener(activity, new TaskSuccessListener<AttestationApi.Response>() {
                @Override
                public void onSuccess(AttestationApi.Response attestationResponse) {
                    AppLog.cinfo("Successfully requested SafetyNet check", activity);
                    String jwsResult = attestationResponse.getJwsResult();
                    AppSettings.setJwsResult(activity, jwsResult);
                }
            });

            task.addOnFailureListener(activity, new TaskFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (e instanceof PlayServicesApiException) {
                        PlayServicesApiException apiException = (PlayServicesApiException) e;

                        // Get the status code.
                        AppLog.error("Could not request SafetyNet check due to ApiException", "Status code: " + apiException.getStatusCode() + " Message: " + apiException.getMessage(), e, activity);
                    } else {
                        AppLog.error("SafetyNet error", e, activity);
                    }
                }
            });
        } else {
            AppSettings.setJwsResult(activity, "play services unavailable");
        }
    }

    public static void updateFCMIDIfNeeded(final Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "applike-user", Context.MODE_PRIVATE);
        // "NOT_FOUND" as the default makes any real token differ when none has been stored, which
        // triggers an update.
        String previousFCMId = sharedPref.getString("current_fcm_id", "NOT_FOUND");

        String currentFCMId = FcmTokenUtils.getFCMToken(context);

        // Only failures are reported here. A successful update produces no callback in this
        // method.
        if (!previousFCMId.equals(currentFCMId)) {
            BackendConnector backendConnector = new BackendConnector();

            backendConnector.updateFCM(context, "fcmRegistrationId=" + currentFCMId, new BackendConnector.FailureCallback() {

                @Override
                public void onFailure(int returnCode) {
                    AppLog.error("Could not update FCM id", "Error code: " + returnCode, context);
                }
            });
        }
    }
}
