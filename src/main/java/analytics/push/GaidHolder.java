/*
 * Keeps the advertising id in memory and under the "adid" preference, so an id set in one run is
 * read back in the next. setGaid marks the gaid and gaid_first_call dependencies ready, so work
 * waiting on the id can proceed. getGaid hides the id while the SDK forbids reporting ids.
 */
package analytics.push;

import analytics.SolarEngineSdk;

import android.content.Context;
import android.text.TextUtils;

import com.reyun.solar.engine.utils.SharedPreferenceManager;

/**
 * Holds the GAID, set by the app (setGaid) or by GaidManager, and the figures of the last fetch.
 */
public class GaidHolder {
    public volatile String gaid;
    public volatile long gaidDuration;
    public volatile int gaidRetryTimes;

    public void setGaid(String gaid) {
        this.gaid = gaid;
        // The field and the preference are written before the dependencies are noticed, so code
        // woken by them already finds the new value.
        SharedPreferenceManager.getInstance().putString("adid", gaid);
        SolarEngineSdk.getInstance().getDependencyRegistry().noticeDependencyReady("gaid");
        SolarEngineSdk.getInstance().getDependencyRegistry().noticeDependencyReady("gaid_first_call");
    }

    public void reloadGaid(Context context) {
        // Overwrites the in-memory value with the stored one, or with "" when none was stored; the
        // context is not used.
        gaid = SharedPreferenceManager.getInstance().getString("adid", "");
    }

    /**
     * "" while ids may not be reported.
     */
    public String getGaid() {
        SolarEngineSdk sdk = SolarEngineSdk.getInstance();
        // With no config yet the id is returned rather than hidden; only a loaded config that
        // denies id reporting blanks it.
        if (sdk.getConfig() != null && !sdk.canReportIds()) {
            return "";
        }
        // An empty field falls back to the preference on each call, so an id saved by an earlier
        // run is picked up lazily.
        if (TextUtils.isEmpty(gaid)) {
            gaid = SharedPreferenceManager.getInstance().getString("adid", "");
        }
        return gaid == null ? "" : gaid;
    }

    public long getGaidDuration() {
        return gaidDuration;
    }

    public int getGaidRetryTimes() {
        return gaidRetryTimes;
    }
}
