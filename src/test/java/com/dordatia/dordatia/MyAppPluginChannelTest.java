/*
 * Calls each method of MyAppPlugin's channel through Dart.call on a started MainActivity and
 * checks its reply. Device state is staged with shadows before the activity starts or before the
 * call. success asserts a success reply, naming the method on failure, and returns its value.
 */
package com.dordatia.dordatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPackageManager;

/** Each method of MyAppPlugin's channel, called as the Dart side calls it on a started MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MyAppPluginChannelTest {
    /**
     * The application context every test stages state on; the activity under test reads the same
     * one.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Object success(MainActivity activity, String method) {
        Dart.Reply reply = Dart.call(activity, method, null);
        assertEquals(method, "success", reply.kind);
        return reply.value;
    }

    @Test
    public void getMyAppInfo() throws Exception {
        // Manufacturer "M 1" and model "\nX Y" yield deviceMode "M+1_X Y": the manufacturer is
        // URL-encoded, the model loses its newline, and an underscore joins them.
        ShadowBuild.setManufacturer("M 1");
        ShadowBuild.setModel("\nX Y");
        Settings.Global.putString(app.getContentResolver(), Settings.Global.DEVICE_NAME, "My Phone");

        Map<?, ?> info = (Map<?, ?>) success(start(), "getMyAppInfo");

        assertEquals("1.0", info.get("v"));
        assertEquals("1", info.get("bv"));
        // The device name is URL-encoded, so "My Phone" becomes "My+Phone".
        assertEquals("My+Phone", info.get("dn"));
        assertEquals("M+1_X Y", info.get("deviceMode"));
        assertEquals(Build.VERSION.RELEASE, info.get("os"));
        assertEquals(URLEncoder.encode(WebSettings.getDefaultUserAgent(app), "utf-8"), info.get("ua"));
    }

    @Test
    public void openGoogleMyInfoOpensTheStoreAppElseTheWebPage() {
        // With activity checking on, starting an intent that no registered activity can handle
        // throws, so the method's choice of target is tested.
        shadowOf(app).checkActivities(true);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // At first only a browser handles https, so the method must fall back to the web store
        // page.
        register(packages, new ComponentName("com.android.browser", "Browser"), "https");
        MainActivity activity = start();

        assertEquals(true, success(activity, "openGoogleMyInfo"));
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.dordatia.dordatia", web.getDataString());

        // Once an activity handles market links, the next call opens the store app, with the
        // intent pinned to its package.
        register(packages, new ComponentName("com.android.vending", "Store"), "market");
        assertEquals(true, success(activity, "openGoogleMyInfo"));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.dordatia.dordatia", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
    }

    /**
     * Registers the activity for VIEW intents of the given scheme in the DEFAULT category, the
     * category that implicit VIEW intents need to match.
     */
    private static void register(ShadowPackageManager packages, ComponentName activity, String scheme) {
        packages.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(activity, filter);
    }

    @Test
    public void hideMyAppToHome() {
        assertEquals(true, success(start(), "hideMyAppToHome"));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void queryMyAppCacheCountsCachedFilesAndClearMyAppCacheRemovesThem() throws Exception {
        MainActivity activity = start();
        // Existing cache bytes are read first, so the check counts only what is added here.
        long before = (Long) success(activity, "queryMyAppCache");
        File nested = new File(app.getCacheDir(), "images");
        nested.mkdirs();
        write(new File(app.getCacheDir(), "a.bin"), 100);
        write(new File(nested, "b.bin"), 50);
        write(new File(app.getExternalCacheDir(), "c.bin"), 25);

        // Both internal cache levels and the external cache count: 100 + 50 + 25 = 175 more bytes.
        assertEquals(before + 175, success(activity, "queryMyAppCache"));
        assertEquals(true, success(activity, "clearMyAppCache"));
        assertEquals(0L, success(activity, "queryMyAppCache"));
        // Clearing removes nested folders but keeps the cache directory itself.
        assertFalse(nested.exists());
        assertTrue(app.getCacheDir().isDirectory());
    }

    private static void write(File file, int bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }

    @Test
    public void getImFcmNotificationParamsReadsTheLaunchingIntentsMessage() {
        // The launching intent carries the message extra, so the method returns it; without the
        // extra the reply is "".
        MainActivity tapped = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("message", "{\"chat\":\"u1\"}")).setup().get();
        assertEquals("{\"chat\":\"u1\"}", success(tapped, "getImFcmNotificationParams"));
        assertEquals("", success(start(), "getImFcmNotificationParams"));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void getMyAppUserCountryFromTheNetworkElseTheLocale() {
        MainActivity activity = start();
        // The network country "us" is returned upper-cased as "US".
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("us");
        assertEquals("US", success(activity, "getMyAppUserCountry"));
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("");
        // With no network country, the locale from the de-rDE qualifier supplies "DE".
        assertEquals("DE", success(activity, "getMyAppUserCountry"));
    }

    @Test
    public void locationQueriesAnswerTheGivenFixesElseNull() {
        // Permissions are granted before start so that both queries can read providers.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = start();
        // Before any fix is simulated, both queries answer null.
        assertNull(success(activity, "getLastKnownLocation"));
        assertNull(success(activity, "queryMyLocation"));

        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        // GPS reports accuracy 50 and the network reports 10, so the tighter network fix at 3, 4
        // wins for queryMyLocation.
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 1, 2, 50));
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 3, 4, 10));

        Map<?, ?> best = (Map<?, ?>) success(activity, "queryMyLocation");
        assertEquals(3.0, best.get("latitude"));
        assertEquals(4.0, best.get("longitude"));
        // getLastKnownLocation takes the criteria's provider first, here GPS, however coarse its fix.
        Map<?, ?> last = (Map<?, ?>) success(activity, "getLastKnownLocation");
        assertEquals(1.0, last.get("latitude"));
        assertEquals(2.0, last.get("longitude"));
    }

    private static Location fix(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Each fix is stamped with the current time.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void notYetServedMethodsGiveTheirFixedReplies() {
        MainActivity activity = start();
        // These methods reply with fixed values, false or error "-1", and do no other work.
        assertEquals(false, success(activity, "appEventByAf"));
        assertEquals(false, success(activity, "appEventAfCreate"));
        assertEquals(false, success(activity, "createAwsFileInstance"));
        Dart.Reply upload = Dart.call(activity, "awsFileUpload", null);
        assertEquals("error", upload.kind);
        assertEquals("-1", upload.code);
    }
}
