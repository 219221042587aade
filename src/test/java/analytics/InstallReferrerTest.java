package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import analytics.sdk.api.AnalyticsTracker;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

    /**
     * Static so the test can read what the provider instance built by Robolectric saw, since it
     * holds no reference to that instance; nothing in this class clears it, so its final assertion
     * expects exactly one query in the whole run.
     */
    static final List<String> META_QUERIES = new ArrayList<>();

    /**
     * Meta's install referrer provider as the Facebook app would serve it.
     */
    public static class MetaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            META_QUERIES.add(uri.toString());
            // These column names come back as the keys of the nested "_meta_install_referrer"
            // object, and the assertions read install_referrer and is_ct from it.
            MatrixCursor cursor = new MatrixCursor(new String[] {"install_referrer", "is_ct", "actual_timestamp"});
            cursor.addRow(new Object[] {"meta-campaign", 1, 1690000000L});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void installEventCarriesTheGoogleAndMetaInstallReferrers() throws Exception {
        SdkHarness h = SdkHarness.serverOnly();
        ShadowPackageManager pm = shadowOf(h.context.getPackageManager());
        // The id under this metadata key becomes the last path segment of the provider URI the SDK
        // queries: "1234567890" gives ".../InstallReferrerProvider/1234567890", as the final
        // assertion shows.
        pm.getInternalMutablePackageInfo(h.context.getPackageName()).applicationInfo.metaData = metaData();

        // The Facebook app with its referrer provider.
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.facebook.katana.provider.InstallReferrerProvider";
        provider.packageName = "com.facebook.katana";
        provider.name = MetaProvider.class.getName();
        pm.addOrUpdateProvider(provider);
        // addOrUpdateProvider makes the authority resolvable through the package manager, and
        // buildContentProvider(...).create(provider) registers a live instance under that same
        // authority; the query reaches MetaProvider only with both in place.
        Robolectric.buildContentProvider(MetaProvider.class).create(provider);

        // The Play Store with its install referrer service.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 90000000;
        pm.installPackage(store);
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        pm.addServiceIfNotPresent(service);
        String action = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
        // The service component and its filter for the bind action let an intent with that action
        // resolve to the store package's service.
        pm.addIntentFilterForService(service, new IntentFilter(action));
        // Robolectric hands this stub back as the binder for a bind with this intent, so the SDK's
        // call to c(request) gets the fixed bundle below.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setComponent(service), service, new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        // Each key of this bundle is expected in the event with a leading
                        // underscore, for example "install_referrer" as "_install_referrer".
                        Bundle details = new Bundle();
                        details.putString("install_referrer", "utm_source=play");
                        details.putLong("referrer_click_timestamp_seconds", 1690000100L);
                        details.putLong("install_begin_timestamp_seconds", 1690000200L);
                        details.putString("install_version", "1.0");
                        return details;
                    }
                });

        // Pre-init with the app key only, then h.init runs the full init with the custom domain,
        // the same two-step order startSdk uses.
        AnalyticsTracker.getInstance().initialize(h.context, SdkHarness.APP_KEY);
        h.init(b -> { });
        JSONObject properties = h.waitForEvents("_appInstall", 1, 20000).get(0).getJSONObject("properties");

        assertEquals("utm_source=play", properties.getString("_install_referrer"));
        assertEquals(1690000100L, properties.getLong("_referrer_click_timestamp_seconds"));
        assertEquals(1690000200L, properties.getLong("_install_begin_timestamp_seconds"));
        assertEquals("1.0", properties.getString("_install_version"));
        // Only presence is checked, because the stub's bundle gives no value for this key.
        assertTrue(properties.has("_google_play_instant"));
        JSONObject meta = properties.getJSONObject("_meta_install_referrer");
        assertEquals("meta-campaign", meta.getString("install_referrer"));
        assertEquals(1, meta.getInt("is_ct"));
        // Comparing the whole list also proves the provider was queried exactly once, with the
        // metadata id as the path.
        assertEquals(List.of("content://com.facebook.katana.provider.InstallReferrerProvider/1234567890"), META_QUERIES);
        h.stop();
    }

    private static Bundle metaData() {
        Bundle bundle = new Bundle();
        bundle.putString("com.facebook.sdk.ApplicationId", "1234567890");
        return bundle;
    }
}
