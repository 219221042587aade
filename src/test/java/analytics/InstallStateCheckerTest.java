/*
 * Drives InstallStateChecker.checkInstallState directly, setting the shadowed package's
 * firstInstallTime to four values in turn and checking the prefs after each. A value of 0 stores
 * nothing, and the first real value is stored. A change of at most 2000 ms keeps the install. A
 * change of 2001 ms counts as a reinstall: the flags set in between are reset, the appset_id is
 * cleared and getCommonInstallFlag becomes "2".
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.reyun.solar.engine.utils.SharedPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallStateCheckerTest {

    @Test
    public void aGapOverTwoSecondsInTheInstallTimeIsAReinstallThatStartsTheInstallOver() {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo app = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        SharedPreferenceManager prefs = SharedPreferenceManager.getInstance();
        // No SDK init runs in this test, so the prefs are opened and loaded here before the
        // checker reads or writes them.
        prefs.open(context, SdkHarness.APP_KEY);
        prefs.loadAll();
        InstallStateChecker checker = new InstallStateChecker();

        // Unknown install time: nothing stored.
        app.firstInstallTime = 0L;
        checker.checkInstallState(context);
        assertEquals(0L, prefs.getLong("apk_install_time", 0L));

        // First run stores the time; the install is reported later.
        app.firstInstallTime = 1700000000000L;
        checker.checkInstallState(context);
        assertEquals(1700000000000L, prefs.getLong("apk_install_time", 0L));
        prefs.putBoolean("install_send", true);
        prefs.putBoolean("install_track", true);
        prefs.putBoolean("is_first_sdk_start", false);
        prefs.putBoolean("delay_deep_link_send", true);
        prefs.putString("appset_id", "set-1");

        // Within 2 s: the same install.
        app.firstInstallTime = 1700000002000L;
        // 1700000002000 minus the stored 1700000000000 is exactly 2000 ms, the largest gap still
        // kept as the same install. The stored time stays at the first value, since the next step
        // measures its 2001 ms gap from it.
        checker.checkInstallState(context);
        assertTrue(prefs.getBoolean("install_send", false));
        assertEquals("1", InstallStateChecker.getCommonInstallFlag());

        // Past 2 s: installed again, its install is to be reported anew.
        app.firstInstallTime = 1700000002001L;
        // 1700000002001 is 2001 ms after the stored time, one past the bound; the new time
        // replaces the stored one and the install starts over.
        checker.checkInstallState(context);
        assertEquals("2", InstallStateChecker.getCommonInstallFlag());
        assertEquals(1700000002001L, prefs.getLong("apk_install_time", 0L));
        assertFalse(prefs.getBoolean("install_send", false));
        assertFalse(prefs.getBoolean("install_track", false));
        assertTrue(prefs.getBoolean("is_first_sdk_start", true));
        assertFalse(prefs.getBoolean("delay_deep_link_send", false));
        // The assertions below check that each pref set after the first run is back at its reset
        // value.
        assertEquals("", prefs.getString("appset_id", ""));
    }
}
