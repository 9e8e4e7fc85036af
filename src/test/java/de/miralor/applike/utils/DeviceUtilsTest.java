package de.miralor.applike.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import unnamed.AppLog;
import unnamed.AppSettings;
import unnamed.FcmTokenUtils;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void forgetTheCachedAdvertisingId() throws Exception {
        // The static cache outlives a single test. Clearing it makes each read start again from
        // settings and Play Services.
        java.lang.reflect.Field cache = DeviceUtils.class.getDeclaredField("advertisingIdCache");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    /**
     * Registers a package under the Play Services name so availability checks see it installed.
     * PlayServicesAndBackendTest uses this too.
     */
    static void installPlayServices(Context context) {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(context.getPackageManager()).installPackage(playServices);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void deviceParamsDescribeThisDevice() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        JSONObject params = DeviceUtils.getDeviceParams(context);

        assertEquals("9774d56d682e549c", params.getString("androidId"));
        assertEquals(32, params.getString("password").length());
        // The password is 32 characters and the same on every call, not freshly generated.
        assertEquals(params.getString("password"), DeviceUtils.getDeviceParams(context).getString("password"));
        assertEquals("", params.getString("deviceId"));
        assertEquals("errorReading", params.getString("advertiserId"));
        assertEquals(FcmTokenUtils.getFCMToken(context), params.getString("fcmRegistrationId"));
        // Expects the tests to run on API level 35.
        assertEquals("35", params.getString("osApiLevel"));
        // 360 by 640 dp at xhdpi, twice the baseline density, is 720 by 1280 pixels.
        assertEquals("720x1280", params.getString("displayWidth") + "x" + params.getString("displayHeight"));
        assertEquals(System.getProperty("os.arch"), params.getString("architecture"));
        assertEquals(context.getApplicationInfo().dataDir, params.getString("dataDir"));
        assertEquals("phone", params.getString("type"));
        for (String key : new String[]{"osVersion", "deviceName", "modelName", "productName", "locale", "abis", "countryCode"}) {
            assertTrue(key, params.has(key));
        }
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void deviceTypeIsTabletOnASw600dpConfiguration() throws Exception {
        assertEquals("tablet", DeviceUtils.getDeviceParams(context).getString("type"));
    }

    private int initAdvertisingId() throws InterruptedException {
        AtomicInteger calls = new AtomicInteger();
        CountDownLatch finished = new CountDownLatch(1);
        DeviceUtils.initAdvertisingId(context, () -> {
            calls.incrementAndGet();
            finished.countDown();
        });
        // Waits for the first callback, then gives a second one 100 ms to arrive so the count
        // would catch it.
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        Thread.sleep(100);
        return calls.get();
    }

    @Test
    public void advertisingIdIsStoredOnceAndCallsBackOnceInEveryCase() throws Exception {
        // Without Play Services there is one callback, nothing is stored, a line is logged and a
        // read returns the placeholder.
        assertEquals(1, initAdvertisingId());
        assertNull(AppSettings.getAdvertisingId(context));
        assertTrue(ShadowLog.getLogsForTag(AppLog.TAG).stream().anyMatch(item -> item.msg.equals("Could not read the advertising id")));
        assertEquals("errorReading", DeviceUtils.readAdvertiserId(context));

        installPlayServices(context);
        assertEquals(1, initAdvertisingId());
        String advertisingId = AppSettings.getAdvertisingId(context);
        // 36 characters is the length of a UUID string with dashes.
        assertEquals(36, advertisingId.length());

        AppSettings.setAdvertisingId(context, "kept-id");
        // An id already stored is kept, not replaced by a new read.
        assertEquals(1, initAdvertisingId());
        assertEquals("kept-id", AppSettings.getAdvertisingId(context));
        // With the cache cleared, the stored setting still answers.
        forgetTheCachedAdvertisingId();
        assertEquals("kept-id", DeviceUtils.readAdvertiserId(context));
    }

    @Test
    public void usageAccessFollowsTheAppOpThenThePermissionUnlessTesting() {
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        int uid = context.getApplicationInfo().uid;
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(DeviceUtils.isUsageAllowed(context));
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, context.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(DeviceUtils.isUsageAllowed(context));

        // With the app op at its default, the result falls back to the usage stats permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, context.getPackageName(), AppOpsManager.MODE_DEFAULT);
        assertFalse(DeviceUtils.isUsageAllowed(context));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.PACKAGE_USAGE_STATS);
        assertTrue(DeviceUtils.isUsageAllowed(context));

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, context.getPackageName(), AppOpsManager.MODE_IGNORED);
        // The testing flag in the settings file allows usage even when the app op says ignored.
        context.getSharedPreferences("applike-settings", Context.MODE_PRIVATE).edit().putBoolean("app_in_testing", true).apply();
        assertTrue(DeviceUtils.isUsageAllowed(context));
    }

    @Test
    public void settingsKeepTheirValues() {
        // These are the defaults before anything is stored: the literal "uuid", and service not
        // allowed.
        assertEquals("uuid", DeviceUtils.getDeviceUUID(context));
        assertFalse(DeviceUtils.isServiceAllowed(context));
        DeviceUtils.setDeviceUUID(context, "5f1d7c0e");
        DeviceUtils.setServiceAllowed(context);
        assertEquals("5f1d7c0e", DeviceUtils.getDeviceUUID(context));
        assertTrue(DeviceUtils.isServiceAllowed(context));
    }

    @Test
    public void requestTokenIsHexOfTheLengthAsked() {
        // Zero gives an empty string and odd lengths work too, so the length counts hex digits.
        for (int length : new int[]{0, 7, 9, 40}) {
            assertTrue(DeviceUtils.getRequestToken(length).matches("[0-9a-f]{" + length + "}"));
        }
    }

    @Test
    public void localTimeIsValidStrictlyInsideSevenDays() {
        // Seven days is 604800000 ms. One minute inside either edge is valid. Exactly seven days
        // back is not, because the call runs a little after now.
        long sevenDays = 7 * 24 * 3600 * 1000L;
        long now = System.currentTimeMillis();
        assertTrue(DeviceUtils.isLocalTimeValid(new Date(now - sevenDays + 60000)));
        assertTrue(DeviceUtils.isLocalTimeValid(new Date(now + sevenDays - 60000)));
        assertFalse(DeviceUtils.isLocalTimeValid(new Date(now - sevenDays)));
        assertFalse(DeviceUtils.isLocalTimeValid(new Date(now + sevenDays + 60000)));
    }

    @Test
    public void wifiIsConnectedOnlyWhenOnAndOnANetwork() {
        WifiManager wifi = context.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setNetworkId(3).build());
        assertTrue(DeviceUtils.isWifiConnected(context));
        // A network id of -1 counts as not connected even with Wi-Fi on.
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setNetworkId(-1).build());
        assertFalse(DeviceUtils.isWifiConnected(context));
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setNetworkId(3).build());
        // Wi-Fi off counts as not connected even with a network id set.
        wifi.setWifiEnabled(false);
        assertFalse(DeviceUtils.isWifiConnected(context));
    }

    @Test
    public void deviceFactsAnswer() {
        assertTrue(DeviceUtils.isPackageInstalled(context, context.getPackageName()));
        assertFalse(DeviceUtils.isPackageInstalled(context, "com.missing.app"));
        long freeMegabytes = DeviceUtils.getFreeSpaceOnDevice(context);
        // The result is in megabytes and is bounded by twice the total space of the files
        // directory.
        assertTrue(freeMegabytes > 0 && freeMegabytes <= 2 * context.getFilesDir().getTotalSpace() / 1024 / 1024);
        assertEquals("online.appstation.app", DeviceUtils.getCleanAppId());
        assertFalse(DeviceUtils.getDeviceLocale(context).isEmpty());
        assertFalse(DeviceUtils.isDeviceRooted());
        // Passes as long as it doesn't throw.
        DeviceUtils.hideSoftKeyboard(Robolectric.buildActivity(Activity.class).setup().get());
    }
}
