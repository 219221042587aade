/*
 * Keeps one shared DependencyItem per dependency name and, from a built-in JSON config, the items
 * each event must wait for plus that event's report type. initialize runs initDependencies to
 * create the items with a starting readiness taken from stored preferences and process state. It
 * then runs parseConfig, which maps each event name to its items through addDependency; that
 * method reuses registered items and creates not-ready ones only when a name is missing. Event
 * maps and dependencies hold the same objects, so one noticeDependencyReady call releases that
 * item for every event listing it.
 */
package analytics;

import app.oaid.OaidManager;

import analytics.appset.AppSetIdProvider;

import analytics.util.Logger;

import android.text.TextUtils;

import com.reyun.solar.engine.tracker.EventType;
import com.reyun.solar.engine.utils.SharedPreferenceManager;
import com.reyun.solar.engine.utils.SolarEngineUtils;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DependencyRegistry {

    /**
     * Dependency name to DependencyItem; the per-event maps hold references to these same objects,
     * so a ready flag set on an entry here is seen by every event that lists that name.
     */
    public final ConcurrentHashMap dependencies = new ConcurrentHashMap();

    /**
     * Event name to Integer report type, filled only for config entries whose "type" is "event";
     * getReportType supplies 2 for anything absent.
     */
    public final ConcurrentHashMap reportTypes = new ConcurrentHashMap();

    /**
     * Event name to its own ConcurrentHashMap of dependency name to shared item, built by
     * parseConfig.
     */
    public final ConcurrentHashMap eventDependencies = new ConcurrentHashMap();

    /**
     * Runs only when SolarEngineUtils.usesOaid() is true and OAID is supported. It then swaps the
     * GAID-based items for OAID ones on the install, deferred_deeplink and sdk_init events. It
     * runs after the config array is parsed, so the swap wins over whatever the array listed.
     */
    private void addIdDependencies(String eventName, ConcurrentHashMap eventDependencyMap) {
        boolean oaidSupported = OaidManager.getInstance().isSupported();
        boolean oaidReplacesGaid = SolarEngineUtils.usesOaid();
        // Both flags are required; otherwise the map keeps exactly what the array built, e.g. with
        // oaid unsupported the install map keeps "gaid".
        if (!oaidReplacesGaid || !oaidSupported) {
            return;
        }
        if (EventType.TRACK_EVENT_TYPE_APPLICATION_INSTALL.getEventName().equals(eventName) || "deferred_deeplink".equals(eventName)) {
            // Removing first means that a map built from an array naming both ids ends up with
            // only oaid.
            eventDependencyMap.remove("gaid");
            if (!eventDependencyMap.containsKey("oaid")) {
                DependencyItem dependencyItem = (DependencyItem) this.dependencies.get("oaid");
                // initDependencies registers "oaid" before any parse, so this fallback runs only
                // if that entry is missing from dependencies.
                if (dependencyItem == null) {
                    String storedOaid = SharedPreferenceManager.getInstance().getString("oaid", "");
                    // Readiness here looks only at the stored value; the unsupported case used in
                    // initDependencies cannot apply, because support was confirmed above.
                    OaidDependency oaidDependency = new OaidDependency("oaid", "_oaid", !TextUtils.isEmpty(storedOaid));
                    this.dependencies.put("oaid", oaidDependency);
                    dependencyItem = oaidDependency;
                }
                eventDependencyMap.put("oaid", dependencyItem);
            }
        }
        if ("sdk_init".equals(eventName)) {
            // Same swap for the sdk_init first-call wait, e.g. the vg array [gaid_first_call,
            // remote_config_init] becomes the map {remote_config_init, oaid_first_call}.
            eventDependencyMap.remove("gaid_first_call");
            if (!eventDependencyMap.containsKey("oaid_first_call")) {
                DependencyItem firstCallItem = (DependencyItem) this.dependencies.get("oaid_first_call");
                if (firstCallItem == null) {
                    String firstCallOaid = SharedPreferenceManager.getInstance().getString("oaid", "");
                    // Built with the same stored-oaid test as the oaid fallback above.
                    EmptyDependency emptyDependency = new EmptyDependency("oaid_first_call", !TextUtils.isEmpty(firstCallOaid));
                    this.dependencies.put("oaid_first_call", emptyDependency);
                    firstCallItem = emptyDependency;
                }
                eventDependencyMap.put("oaid_first_call", firstCallItem);
            }
        }
    }

    /**
     * Runs when the delayed task posted by noticeDependencyReadyDelayed fires, and takes the same
     * ready path as an immediate notice, keyed only by name.
     */
    private void onDependencyCallback(String name, String value) {
        noticeDependencyReady(name);
    }

    /**
     * The existing item is looked up first and handed to a bind method chosen by exact key. Each
     * bind method reuses that item or creates a not-ready default and registers it. For example,
     * "gaid" after initDependencies puts the same GaidDependency instance into the event map.
     * Unknown keys are only logged, so that event gets no entry for the name.
     */
    private void addDependency(String dependencyKey, ConcurrentHashMap eventDependencyMap) {
        // Null here only when the registry has no entry yet, which is the sole case in which a
        // bind method builds a new item.
        DependencyItem dependencyItem = (DependencyItem) this.dependencies.get(dependencyKey);
        if (TextUtils.equals(dependencyKey, "gaid")) {
            bindGaid(dependencyKey, eventDependencyMap, dependencyItem);
            return;
        }
        if (TextUtils.equals(dependencyKey, "oaid")) {
            bindOaid(dependencyKey, eventDependencyMap, dependencyItem);
            return;
        }
        if (TextUtils.equals(dependencyKey, "ipv6")) {
            bindIpv6(dependencyKey, eventDependencyMap, dependencyItem);
            return;
        }
        if (TextUtils.equals(dependencyKey, "deferred_deeplink")) {
            bindDeferredDeeplink(dependencyKey, eventDependencyMap, dependencyItem);
            return;
        }
        if (TextUtils.equals(dependencyKey, "install_track")) {
            bindInstallTrack(dependencyKey, eventDependencyMap, dependencyItem);
            return;
        }
        if (TextUtils.equals(dependencyKey, "gaid_first_call")) {
            bindGaidFirstCall(dependencyKey, eventDependencyMap, dependencyItem);
            return;
        }
        if (TextUtils.equals(dependencyKey, "oaid_first_call")) {
            bindOaidFirstCall(dependencyKey, eventDependencyMap, dependencyItem);
            return;
        }
        if (TextUtils.equals(dependencyKey, "install_report")) {
            bindInstallReport(dependencyKey, eventDependencyMap, dependencyItem);
            return;
        }
        if (TextUtils.equals(dependencyKey, "google_install_referrer")) {
            bindGoogleReferrer(dependencyKey, eventDependencyMap, dependencyItem);
            return;
        }
        if (TextUtils.equals(dependencyKey, "remote_config_init")) {
            bindRemoteConfigInit(dependencyKey, eventDependencyMap, dependencyItem);
            return;
        }
        if (TextUtils.equals(dependencyKey, "meta_install_referrer")) {
            bindMetaReferrer(dependencyKey, eventDependencyMap, dependencyItem);
            return;
        }
        if (TextUtils.equals(dependencyKey, "user_agent")) {
            bindUserAgent(dependencyKey, eventDependencyMap, dependencyItem);
        } else if (TextUtils.equals(dependencyKey, "appset_id")) {
            bindAppSetId(dependencyKey, eventDependencyMap, dependencyItem);
        } else {
            // Nothing is added for an unrecognised key, so the event does not wait on it.
            Logger.debug("DependConfigManager", "Unknown dependency: " + dependencyKey);
        }
    }

    /**
     * Fallback for "meta_install_referrer" when no entry exists; the new item starts not ready, so
     * listing events wait until noticeDependencyReady("meta_install_referrer") is called.
     */
    private void bindMetaReferrer(String dependencyKey, ConcurrentHashMap eventDependencyMap, DependencyItem dependencyItem) {
        if (dependencyItem == null) {
            dependencyItem = new MetaInstallReferrerDependency(dependencyKey, "", false);
            this.dependencies.put(dependencyKey, dependencyItem);
        }
        eventDependencyMap.put(dependencyKey, dependencyItem);
    }

    /**
     * A fallback made here starts not ready instead of checking for an existing app set id the way
     * initDependencies does.
     */
    private void bindAppSetId(String dependencyKey, ConcurrentHashMap eventDependencyMap, DependencyItem dependencyItem) {
        if (dependencyItem == null) {
            dependencyItem = new DependencyValueSetter(dependencyKey, "_appset_id", false);
            this.dependencies.put(dependencyKey, dependencyItem);
        }
        eventDependencyMap.put(dependencyKey, dependencyItem);
    }

    /**
     * The fallback is created not ready even when deferred deeplinks are disabled, since the
     * enabled flag is consulted only in initDependencies.
     */
    private void bindDeferredDeeplink(String dependencyKey, ConcurrentHashMap eventDependencyMap, DependencyItem dependencyItem) {
        if (dependencyItem == null) {
            dependencyItem = new DeferredDeeplinkDependency(dependencyKey, false);
            this.dependencies.put(dependencyKey, dependencyItem);
        }
        eventDependencyMap.put(dependencyKey, dependencyItem);
    }

    /**
     * Registers "gaid" in dependencies; addIdDependencies may later drop it from install and
     * deferred_deeplink maps, but the registry entry itself stays.
     */
    private void bindGaid(String dependencyKey, ConcurrentHashMap eventDependencyMap, DependencyItem dependencyItem) {
        if (dependencyItem == null) {
            dependencyItem = new GaidDependency(dependencyKey, "_gaid", false);
            this.dependencies.put(dependencyKey, dependencyItem);
        }
        eventDependencyMap.put(dependencyKey, dependencyItem);
    }

    /**
     * GaidFirstCallDependency adds nothing to events, so this key affects events only through its
     * ready state, here for sdk_init under the vg arrays.
     */
    private void bindGaidFirstCall(String dependencyKey, ConcurrentHashMap eventDependencyMap, DependencyItem dependencyItem) {
        if (dependencyItem == null) {
            dependencyItem = new GaidFirstCallDependency(dependencyKey, false);
            this.dependencies.put(dependencyKey, dependencyItem);
        }
        eventDependencyMap.put(dependencyKey, dependencyItem);
    }

    /**
     * google_install_referrer fallback: unlike initDependencies, it skips the stored-referrer,
     * cn-build, first-start and main-process checks and starts blocked.
     */
    private void bindGoogleReferrer(String dependencyKey, ConcurrentHashMap eventDependencyMap, DependencyItem dependencyItem) {
        if (dependencyItem == null) {
            dependencyItem = new InstallReferrerDependency(dependencyKey, "", false);
            this.dependencies.put(dependencyKey, dependencyItem);
        }
        eventDependencyMap.put(dependencyKey, dependencyItem);
    }

    /**
     * initDependencies registers no ipv6, so the first event listing it creates the item here and
     * later events reuse that same instance; ipv6 appears only in the cn arrays.
     */
    private void bindIpv6(String dependencyKey, ConcurrentHashMap eventDependencyMap, DependencyItem dependencyItem) {
        if (dependencyItem == null) {
            dependencyItem = new Ipv6Dependency(dependencyKey, false);
            this.dependencies.put(dependencyKey, dependencyItem);
        }
        eventDependencyMap.put(dependencyKey, dependencyItem);
    }

    /**
     * Many events list install_report, so they all share one item and a single notice for that
     * name releases all of them.
     */
    private void bindInstallReport(String dependencyKey, ConcurrentHashMap eventDependencyMap, DependencyItem dependencyItem) {
        if (dependencyItem == null) {
            dependencyItem = new InstallSendDependency(dependencyKey, "", false);
            this.dependencies.put(dependencyKey, dependencyItem);
        }
        eventDependencyMap.put(dependencyKey, dependencyItem);
    }

    /**
     * Created not ready here; its readiness then comes only from
     * noticeDependencyReady("install_track").
     */
    private void bindInstallTrack(String dependencyKey, ConcurrentHashMap eventDependencyMap, DependencyItem dependencyItem) {
        if (dependencyItem == null) {
            dependencyItem = new InstallTrackDependency(dependencyKey, false);
            this.dependencies.put(dependencyKey, dependencyItem);
        }
        eventDependencyMap.put(dependencyKey, dependencyItem);
    }

    /**
     * Reached only when "oaid" is listed in an array; addIdDependencies can also insert oaid with
     * its own stored-value readiness rule.
     */
    private void bindOaid(String dependencyKey, ConcurrentHashMap eventDependencyMap, DependencyItem dependencyItem) {
        if (dependencyItem == null) {
            dependencyItem = new OaidDependency(dependencyKey, "_oaid", false);
            this.dependencies.put(dependencyKey, dependencyItem);
        }
        eventDependencyMap.put(dependencyKey, dependencyItem);
    }

    /**
     * The fallback uses EmptyDependency, the same type that initDependencies and addIdDependencies
     * use for oaid_first_call.
     */
    private void bindOaidFirstCall(String dependencyKey, ConcurrentHashMap eventDependencyMap, DependencyItem dependencyItem) {
        if (dependencyItem == null) {
            dependencyItem = new EmptyDependency(dependencyKey, false);
            this.dependencies.put(dependencyKey, dependencyItem);
        }
        eventDependencyMap.put(dependencyKey, dependencyItem);
    }

    /**
     * remote_config_init appears in every sdk_init array; a fallback created here holds sdk_init
     * until noticeDependencyReady("remote_config_init") is called.
     */
    private void bindRemoteConfigInit(String dependencyKey, ConcurrentHashMap eventDependencyMap, DependencyItem dependencyItem) {
        if (dependencyItem == null) {
            dependencyItem = new NoopDependency(dependencyKey, "", false);
            this.dependencies.put(dependencyKey, dependencyItem);
        }
        eventDependencyMap.put(dependencyKey, dependencyItem);
    }

    /**
     * user_agent fallback; it ignores the cached user agent and first-start state that
     * initDependencies checks, and starts blocked.
     */
    private void bindUserAgent(String dependencyKey, ConcurrentHashMap eventDependencyMap, DependencyItem dependencyItem) {
        if (dependencyItem == null) {
            dependencyItem = new UserAgentDependency(dependencyKey, "_ua", false);
            this.dependencies.put(dependencyKey, dependencyItem);
        }
        eventDependencyMap.put(dependencyKey, dependencyItem);
    }

    /**
     * Registers one item for every known key except ipv6, each given a starting readiness, and
     * must run before parseConfig so addDependency reuses these instances. Calling it again
     * replaces every entry, but event maps built earlier keep the old objects, so notices would no
     * longer reach them.
     */
    private void initDependencies() {
        // GAID counts as ready when an "adid" value is stored or SolarEngineUtils.isCnBuild() is true.
        boolean gaidReady = !TextUtils.isEmpty(SharedPreferenceManager.getInstance().getString("adid", "")) || SolarEngineUtils.isCnBuild();
        GaidDependency gaidDependency = new GaidDependency("gaid", "_gaid", gaidReady);
        this.dependencies.put("gaid", gaidDependency);

        String storedOaid = SharedPreferenceManager.getInstance().getString("oaid", "");
        boolean oaidSupported = OaidManager.getInstance().isSupported();
        // Ready if an oaid is already stored or the device does not support it, so unsupported
        // devices do not block on it.
        boolean oaidReady = !TextUtils.isEmpty(storedOaid) || !oaidSupported;
        OaidDependency oaidDependency = new OaidDependency("oaid", "_oaid", oaidReady);
        this.dependencies.put("oaid", oaidDependency);

        boolean installTracked = SharedPreferenceManager.getInstance().getBoolean("install_track", false);
        boolean trackFirstStart = SolarEngineSdk.getInstance().isFirstSdkStart();
        boolean trackMainProcess = SolarEngineSdk.getInstance().isMainProcess();
        // Blocks only on the first SDK start in the main process with no install_track flag
        // stored; e.g. a second start makes isFirstSdkStart false and readiness true.
        boolean installTrackReady = installTracked || !trackFirstStart || !trackMainProcess;
        InstallTrackDependency installTrackDependency = new InstallTrackDependency("install_track", installTrackReady);
        this.dependencies.put("install_track", installTrackDependency);

        boolean installSent = SharedPreferenceManager.getInstance().getBoolean("install_send", false);
        boolean sendFirstStart = SolarEngineSdk.getInstance().isFirstSdkStart();
        boolean sendMainProcess = SolarEngineSdk.getInstance().isMainProcess();
        // Same rule as install_track but using the "install_send" flag, registered under the key
        // "install_report".
        boolean installSendReady = installSent || !sendFirstStart || !sendMainProcess;
        InstallSendDependency installSendDependency = new InstallSendDependency("install_report", installSendReady);
        this.dependencies.put("install_report", installSendDependency);

        String storedReferrer = SharedPreferenceManager.getInstance().getString("install_referrer", "");
        boolean referrerFirstStart = SolarEngineSdk.getInstance().isFirstSdkStart();
        boolean referrerMainProcess = SolarEngineSdk.getInstance().isMainProcess();
        // The referrer blocks only when all four hold: no stored referrer,
        // SolarEngineUtils.isCnBuild() false, first start, and main process. Any one of them failing
        // makes it ready.
        boolean referrerReady = (TextUtils.isEmpty(storedReferrer) && !SolarEngineUtils.isCnBuild() && referrerFirstStart && referrerMainProcess) ? false : true;
        InstallReferrerDependency installReferrerDependency = new InstallReferrerDependency("google_install_referrer", referrerReady);
        this.dependencies.put("google_install_referrer", installReferrerDependency);

        String storedMetaReferrer = SharedPreferenceManager.getInstance().getString("meta_install_referrer", "");
        boolean metaFirstStart = SolarEngineSdk.getInstance().isFirstSdkStart();
        boolean metaMainProcess = SolarEngineSdk.getInstance().isMainProcess();
        // Same four-way rule as google_install_referrer, applied to the stored
        // meta_install_referrer value.
        boolean metaReferrerReady = (TextUtils.isEmpty(storedMetaReferrer) && !SolarEngineUtils.isCnBuild() && metaFirstStart && metaMainProcess) ? false : true;
        MetaInstallReferrerDependency metaInstallReferrerDependency = new MetaInstallReferrerDependency("meta_install_referrer", metaReferrerReady);
        this.dependencies.put("meta_install_referrer", metaInstallReferrerDependency);

        // Ready at once if either the remote config or its holder's settings are disabled,
        // because no init result will come.
        boolean remoteConfigReady = !SolarEngineSdk.getInstance().getRemoteConfig().isSupportRemoteConfig() || !SolarEngineSdk.getInstance().getRemoteConfigHolder().getRemoteConfig().isEnabled();
        NoopDependency noopDependency = new NoopDependency("remote_config_init", remoteConfigReady);
        this.dependencies.put("remote_config_init", noopDependency);

        boolean deferredDeeplinkEnabled = SolarEngineSdk.getInstance().getConfig().isDeferredDeeplinkEnabled();
        boolean deeplinkFirstStart = SolarEngineSdk.getInstance().isFirstSdkStart();
        boolean deeplinkMainProcess = SolarEngineSdk.getInstance().isMainProcess();
        // Blocks only when deferred deeplinks are enabled, on first start, in the main process;
        // e.g. enabled but not first start gives true.
        boolean deferredDeeplinkReady = !deferredDeeplinkEnabled || !deeplinkFirstStart || !deeplinkMainProcess;
        DeferredDeeplinkDependency deferredDeeplinkDependency = new DeferredDeeplinkDependency("deferred_deeplink", deferredDeeplinkReady);
        this.dependencies.put("deferred_deeplink", deferredDeeplinkDependency);

        // Same test as gaid, but a separate item, so a notice for "gaid" does not release
        // "gaid_first_call" and the reverse.
        boolean gaidFirstCallReady = !TextUtils.isEmpty(SharedPreferenceManager.getInstance().getString("adid", "")) || SolarEngineUtils.isCnBuild();
        GaidFirstCallDependency gaidFirstCallDependency = new GaidFirstCallDependency("gaid_first_call", gaidFirstCallReady);
        this.dependencies.put("gaid_first_call", gaidFirstCallDependency);

        String firstCallOaid = SharedPreferenceManager.getInstance().getString("oaid", "");
        boolean firstCallOaidSupported = OaidManager.getInstance().isSupported();
        // Mirrors the oaid readiness test under its own key.
        boolean oaidFirstCallReady = !TextUtils.isEmpty(firstCallOaid) || !firstCallOaidSupported;
        EmptyDependency emptyDependency = new EmptyDependency("oaid_first_call", oaidFirstCallReady);
        this.dependencies.put("oaid_first_call", emptyDependency);

        // Ready when a user agent is already known, or on any start after the first.
        boolean userAgentReady = !TextUtils.isEmpty(SolarEngineSdk.getInstance().getDeviceInfoManager().getUserAgent()) || !SolarEngineSdk.getInstance().isFirstSdkStart();
        UserAgentDependency userAgentDependency = new UserAgentDependency("user_agent", "_ua", userAgentReady);
        this.dependencies.put("user_agent", userAgentDependency);

        // Ready once an app set id exists, or on any start after the first.
        boolean appSetIdReady = !TextUtils.isEmpty(AppSetIdProvider.getInstance().getAppSetId()) || !SolarEngineSdk.getInstance().isFirstSdkStart();
        DependencyValueSetter dependencyValueSetter = new DependencyValueSetter("appset_id", "_appset_id", appSetIdReady);
        this.dependencies.put("appset_id", dependencyValueSetter);
    }

    /**
     * Top-level keys are event names, and regionKey picks the region array inside each event's
     * "dependencies". An event with no array for regionKey gets no eventDependencies entry. An event
     * that does have one replaces any earlier map under the same name.
     */
    private void parseConfig(JSONObject config, String regionKey) {
        if (config == null) {
            Logger.error("DependencyManager", "DependencyManager parseConfig error, config is null");
            return;
        }
        Logger.debug("DependencyManager", "DependencyManager parseConfig start: key = " + regionKey);
        // Order of keys does not matter, since each event writes only its own entries.
        Iterator<String> eventNames = config.keys();
        while (eventNames.hasNext()) {
            String eventName = eventNames.next();
            // Values that are not objects give null and are skipped.
            JSONObject eventConfig = config.optJSONObject(eventName);
            if (eventConfig != null) {
                JSONObject dependencyConfig = eventConfig.optJSONObject("dependencies");
                if (dependencyConfig != null) {
                    JSONArray dependencyNames = dependencyConfig.optJSONArray(regionKey);
                    if (dependencyNames != null) {
                        // A fresh map per event; only the items inside it are shared with
                        // dependencies.
                        ConcurrentHashMap eventDependencyMap = new ConcurrentHashMap();
                        parseDependencyArray(dependencyNames, eventDependencyMap);
                        addIdDependencies(eventName, eventDependencyMap);
                        this.eventDependencies.put(eventName, eventDependencyMap);
                    }
                }
                // Recorded whether or not a dependency array was found, with 2 when report_type is
                // missing; e.g. _appInstall stores 1, while deferred_deeplink and sdk_init have
                // other types and are not recorded.
                if ("event".equals(eventConfig.optString("type"))) {
                    this.reportTypes.put(eventName, Integer.valueOf(eventConfig.optInt("report_type", 2)));
                }
            }
        }
        Logger.debug("DependencyManager", "DependencyManager parseConfig end");
    }

    /**
     * Adds each non-empty name in array order; a repeated name puts the same shared item again. An
     * exception on any element stops the loop, keeps names already added and is logged, not
     * rethrown.
     */
    private void parseDependencyArray(JSONArray dependencyNames, ConcurrentHashMap eventDependencyMap) {
        if (dependencyNames == null) {
            return;
        }
        try {
            for (int i = 0; i < dependencyNames.length(); i++) {
                String name = dependencyNames.getString(i);
                if (!TextUtils.isEmpty(name)) {
                    addDependency(name, eventDependencyMap);
                }
            }
        } catch (Exception e) {
            Logger.error("DependConfigManager", "parseEveryEventDependencyConfig exception : ", e);
        }
    }

    /**
     * Returns the shared item, or null for a name never registered, e.g. ipv6 before any event
     * listed it.
     */
    public DependencyItem getDependency(String name) {
        return (DependencyItem) this.dependencies.get(name);
    }

    public DependencyProxy getEventDependencies(SolarEngineEvent event) {
        // Keyed by the event type's name; an event with no config entry gives a proxy built around
        // null.
        return new DependencyProxy((ConcurrentHashMap) this.eventDependencies.get(event.getEventType().getEventName()));
    }

    public DependencyProxy getEventDependenciesByName(String eventName) {
        // Same lookup by explicit name, for entries such as "sdk_init" that are not tied to an
        // event object.
        return new DependencyProxy((ConcurrentHashMap) this.eventDependencies.get(eventName));
    }

    /**
     * e.g. 1 for _appInstall and 2 for _appOrder; events missing from reportTypes also get 2.
     */
    public int getReportType(SolarEngineEvent event) {
        Integer reportType = (Integer) this.reportTypes.get(event.getEventType().getEventName());
        if (reportType == null) {
            return 2;
        }
        return reportType.intValue();
    }

    /**
     * Fills dependencies first and then parses with region key "vg" or "vg_debug", so only those
     * arrays apply. Any exception, from malformed JSON or a readiness check, is logged, leaving
     * the maps filled only up to the failing step.
     */
    public void initialize(boolean isDebugConfig) {
        try {
            initDependencies();
            // Built-in per-event dependency configuration, keyed by region and build type
            parseConfig(new JSONObject("{\"_appInstall\":{\"report_type\":1,\"type\":\"event\",\"dependencies\":{\"cn\":[\"deferred_deeplink\",\"oaid\",\"ipv6\",\"user_agent\"],\"vg\":[\"deferred_deeplink\",\"google_install_referrer\",\"meta_install_referrer\",\"gaid\",\"user_agent\",\"appset_id\"],\"cn_debug\":[\"deferred_deeplink\",\"oaid\",\"ipv6\",\"user_agent\"],\"vg_debug\":[\"deferred_deeplink\",\"google_install_referrer\",\"meta_install_referrer\",\"gaid\",\"user_agent\",\"appset_id\"]}},\"_appStart\":{\"report_type\":1,\"type\":\"event\",\"dependencies\":{\"cn\":[\"install_report\",\"ipv6\"],\"vg\":[\"install_report\"],\"cn_debug\":[\"install_report\",\"ipv6\"],\"vg_debug\":[\"install_report\"]}},\"_appEnd\":{\"report_type\":1,\"type\":\"event\",\"dependencies\":{\"cn\":[\"install_report\"],\"vg\":[\"install_report\"],\"cn_debug\":[\"install_report\"],\"vg_debug\":[\"install_report\"]}},\"_appReEngagement\":{\"report_type\":2,\"type\":\"event\",\"dependencies\":{\"cn\":[\"install_report\"],\"vg\":[\"install_report\"],\"cn_debug\":[\"install_report\"],\"vg_debug\":[\"install_report\"]}},\"_appImp\":{\"report_type\":1,\"type\":\"event\",\"dependencies\":{\"cn\":[\"install_report\"],\"vg\":[\"install_report\"],\"cn_debug\":[\"install_report\"],\"vg_debug\":[\"install_report\"]}},\"_appPur\":{\"report_type\":1,\"type\":\"event\",\"dependencies\":{\"cn\":[\"install_report\"],\"vg\":[\"install_report\"],\"cn_debug\":[\"install_report\"],\"vg_debug\":[\"install_report\"]}},\"_appReg\":{\"report_type\":1,\"type\":\"event\",\"dependencies\":{\"cn\":[\"install_report\"],\"vg\":[\"install_report\"],\"cn_debug\":[\"install_report\"],\"vg_debug\":[\"install_report\"]}},\"_appLogin\":{\"report_type\":1,\"type\":\"event\",\"dependencies\":{\"cn\":[\"install_report\"],\"vg\":[\"install_report\"],\"cn_debug\":[\"install_report\"],\"vg_debug\":[\"install_report\"]}},\"_appOrder\":{\"report_type\":2,\"type\":\"event\",\"dependencies\":{\"cn\":[\"install_report\"],\"vg\":[\"install_report\"],\"cn_debug\":[\"install_report\"],\"vg_debug\":[\"install_report\"]}},\"_appAttr\":{\"report_type\":2,\"type\":\"event\",\"dependencies\":{\"cn\":[\"install_report\"],\"vg\":[\"install_report\"],\"cn_debug\":[\"install_report\"],\"vg_debug\":[\"install_report\"]}},\"_appClick\":{\"report_type\":2,\"type\":\"event\",\"dependencies\":{\"cn\":[\"install_report\"],\"vg\":[\"install_report\"],\"cn_debug\":[\"install_report\"],\"vg_debug\":[\"install_report\"]}},\"_appViewScreen\":{\"report_type\":2,\"type\":\"event\",\"dependencies\":{\"cn\":[\"install_report\"],\"vg\":[\"install_report\"],\"cn_debug\":[\"install_report\"],\"vg_debug\":[\"install_report\"]}},\"_applicationClick\":{\"report_type\":2,\"type\":\"event\",\"dependencies\":{\"cn\":[\"install_report\"],\"vg\":[\"install_report\"],\"cn_debug\":[\"install_report\"],\"vg_debug\":[\"install_report\"]}},\"_appCrash\":{\"report_type\":2,\"type\":\"event\",\"dependencies\":{\"cn\":[\"install_report\"],\"vg\":[\"install_report\"],\"cn_debug\":[\"install_report\"],\"vg_debug\":[\"install_report\"]}},\"_appAdButtonClick\":{\"report_type\":2,\"type\":\"event\",\"dependencies\":{\"cn\":[\"install_report\"],\"vg\":[\"install_report\"],\"cn_debug\":[\"install_report\"],\"vg_debug\":[\"install_report\"]}},\"_appAdShowStart\":{\"report_type\":2,\"type\":\"event\",\"dependencies\":{\"cn\":[\"install_report\"],\"vg\":[\"install_report\"],\"cn_debug\":[\"install_report\"],\"vg_debug\":[\"install_report\"]}},\"_appAdShowEnd\":{\"report_type\":2,\"type\":\"event\",\"dependencies\":{\"cn\":[\"install_report\"],\"vg\":[\"install_report\"],\"cn_debug\":[\"install_report\"],\"vg_debug\":[\"install_report\"]}},\"_appUpdateLevel\":{\"report_type\":2,\"type\":\"event\",\"dependencies\":{\"cn\":[\"install_report\"],\"vg\":[\"install_report\"],\"cn_debug\":[\"install_report\"],\"vg_debug\":[\"install_report\"]}},\"_appStartPlay\":{\"report_type\":2,\"type\":\"event\",\"dependencies\":{\"cn\":[\"install_report\"],\"vg\":[\"install_report\"],\"cn_debug\":[\"install_report\"],\"vg_debug\":[\"install_report\"]}},\"_appEndPlay\":{\"report_type\":2,\"type\":\"event\",\"dependencies\":{\"cn\":[\"install_report\"],\"vg\":[\"install_report\"],\"cn_debug\":[\"install_report\"],\"vg_debug\":[\"install_report\"]}},\"_appGetCoins\":{\"report_type\":2,\"type\":\"event\",\"dependencies\":{\"cn\":[\"install_report\"],\"vg\":[\"install_report\"],\"cn_debug\":[\"install_report\"],\"vg_debug\":[\"install_report\"]}},\"_appGameInitInfo\":{\"report_type\":2,\"type\":\"event\",\"dependencies\":{\"cn\":[\"install_report\"],\"vg\":[\"install_report\"],\"cn_debug\":[\"install_report\"],\"vg_debug\":[\"install_report\"]}},\"_appCostCoins\":{\"report_type\":2,\"type\":\"event\",\"dependencies\":{\"cn\":[\"install_report\"],\"vg\":[\"install_report\"],\"cn_debug\":[\"install_report\"],\"vg_debug\":[\"install_report\"]}},\"_abtesting_shunt\":{\"report_type\":2,\"type\":\"event\",\"dependencies\":{\"cn\":[\"install_report\"],\"vg\":[\"install_report\"],\"cn_debug\":[\"install_report\"],\"vg_debug\":[\"install_report\"]}},\"custom_event\":{\"report_type\":2,\"type\":\"event\",\"dependencies\":{\"cn\":[\"install_report\"],\"vg\":[\"install_report\"],\"cn_debug\":[\"install_report\"],\"vg_debug\":[\"install_report\"]}},\"deferred_deeplink\":{\"type\":\"deferred_deeplink\",\"dependencies\":{\"cn\":[\"oaid\"],\"vg\":[\"gaid\"],\"cn_debug\":[\"oaid\"],\"vg_debug\":[\"gaid\"]}},\"sdk_init\":{\"type\":\"init\",\"dependencies\":{\"cn\":[\"oaid_first_call\",\"remote_config_init\"],\"vg\":[\"gaid_first_call\",\"remote_config_init\"],\"cn_debug\":[\"oaid_first_call\",\"remote_config_init\"],\"vg_debug\":[\"gaid_first_call\",\"remote_config_init\"]}}}"), "vg" + (isDebugConfig ? "_debug" : ""));
        } catch (Exception e) {
            Logger.error("DependencyManager", "DependencyManager init error", e);
        }
    }

    /**
     * Sets the item ready before notifying and then clears its listeners. Names absent from
     * dependencies are ignored and not remembered, so noticing "ipv6" before any event created it
     * has no effect.
     */
    public void noticeDependencyReady(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        Logger.debug("DependConfigManager", "noticeDependencyReady: " + name);
        if (!this.dependencies.containsKey(name)) {
            return;
        }
        DependencyItem dependencyItem = (DependencyItem) this.dependencies.get(name);
        // A ConcurrentHashMap holds no null values, so this branch runs only if the entry is
        // removed between containsKey and get.
        if (dependencyItem == null) {
            Logger.debug("DependConfigManager", "Dependency is null for name: " + name);
        } else {
            dependencyItem.setReady(true);
            dependencyItem.notifyListeners();
            dependencyItem.clearListeners();
        }
    }

    /**
     * Marks the item ready after delayMs on the device init task. Empty names are ignored before
     * anything is scheduled.
     */
    public void noticeDependencyReadyDelayed(String name, long delayMs) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        // The lambda captures name; when the delay elapses, onDependencyCallback follows the same
        // path as noticeDependencyReady.
        SolarEngineSdk.getInstance().getDelayedTaskScheduler().postDelayed(delayMs, callbackValue -> {
            onDependencyCallback(name, callbackValue);
        });
    }
}
