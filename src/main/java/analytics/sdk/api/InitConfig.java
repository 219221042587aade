/*
 * Plain holder of start options, filled through the nested Builder, which writes straight into one
 * InitConfig and returns that same object from build. Most flags start off, while
 * oaidFetchEnabled, androidIdEnabled and privacyAgreed start true. The boxed oaidRetryDisabled
 * starts null, so callers can tell "not set" from false. Nothing is copied: lists, callbacks and
 * settings objects passed in stay shared with the caller.
 */
package analytics.sdk.api;

import config.CustomDomainConfig;

import sdk.remoteconfig.RemoteConfigSettings;

import java.util.List;

/**
 * Options of one SDK start, made by Builder. Every flag keeps its default unless a setter of the
 * Builder changes it; only setTrackingEnabled changes a flag after build.
 */
public class InitConfig {
    public boolean debug = false;
    public boolean debugModel = false;
    public boolean deferredDeeplinkEnabled = false;
    public boolean oaidFetchEnabled = true;
    /**
     * Boxed: null means not configured. The Builder accepts null, and callers that unbox
     * isOaidRetryDisabled must allow for null.
     */
    public Boolean oaidRetryDisabled;
    public boolean androidIdEnabled = true;
    public boolean imeiEnabled = false;
    public boolean gdprArea = false;
    public boolean coppaEnabled = false;
    public boolean kidsApp = false;
    public boolean anyNetworkAllowed = false;
    public CustomDomainConfig customDomain;
    public DeepLinkCallback attributionCallback;
    public RemoteConfigSettings remoteConfig;
    /**
     * null unless set; the list given to setPartnerSdks is stored as is, so later changes to it
     * show here.
     */
    public List<String> partnerSdks;
    /**
     * No Builder setter touches this or multiProcessEnabled, so they keep their defaults unless
     * the public fields are assigned directly.
     */
    public Boolean privacyAgreed = Boolean.TRUE;
    public boolean multiProcessEnabled = false;

    public boolean isDebug() {
        return debug;
    }

    /**
     * Data debug: events go to the debug path and each one is sent at once.
     */
    public boolean isDebugModel() {
        return debugModel;
    }

    public boolean isDeferredDeeplinkEnabled() {
        return deferredDeeplinkEnabled;
    }

    public boolean isOaidFetchEnabled() {
        return oaidFetchEnabled;
    }

    /**
     * null when never set.
     */
    public Boolean isOaidRetryDisabled() {
        return oaidRetryDisabled;
    }

    public boolean isAndroidIdEnabled() {
        return androidIdEnabled;
    }

    public boolean isImeiEnabled() {
        return imeiEnabled;
    }

    public boolean isGdprArea() {
        return gdprArea;
    }

    public boolean isCoppaEnabled() {
        return coppaEnabled;
    }

    public boolean isKidsApp() {
        return kidsApp;
    }

    /**
     * True lets a 2G connection count as online.
     */
    public boolean isAnyNetworkAllowed() {
        return anyNetworkAllowed;
    }

    public CustomDomainConfig getCustomDomain() {
        return customDomain;
    }

    public DeepLinkCallback getAttributionCallback() {
        return attributionCallback;
    }

    /**
     * The remote config settings; null keeps remote config off.
     */
    public RemoteConfigSettings getServerUrl() {
        return remoteConfig;
    }

    public List<String> getPartnerSdks() {
        return partnerSdks;
    }

    public Boolean isPrivacyAgreed() {
        return privacyAgreed;
    }

    public boolean isMultiProcessEnabled() {
        return multiProcessEnabled;
    }

    /**
     * Tracking is enabled outside a GDPR area: sets the inverse flag isGdprArea reports
     * (AnalyticsTracker.setGdprArea).
     */
    public void setTrackingEnabled(boolean enabled) {
        // e.g. setTrackingEnabled(false) sets gdprArea to true, and setTrackingEnabled(true) sets
        // it to false.
        this.gdprArea = !enabled;
    }

    public static class Builder {
        /**
         * One InitConfig per Builder: build returns this same object every time. A setter called
         * after build changes the config already handed out, and two build calls give the same
         * instance.
         */
        private final InitConfig config = new InitConfig();

        public Builder setDebug(boolean debug) {
            config.debug = debug;
            return this;
        }

        public Builder setDebugModel(boolean debugModel) {
            config.debugModel = debugModel;
            return this;
        }

        public Builder setDeferredDeeplinkEnabled(boolean enabled) {
            config.deferredDeeplinkEnabled = enabled;
            return this;
        }

        public Builder setOaidFetchEnabled(boolean enabled) {
            config.oaidFetchEnabled = enabled;
            return this;
        }

        /**
         * Passing null brings back the unset state.
         */
        public Builder setOaidRetryDisabled(Boolean disabled) {
            config.oaidRetryDisabled = disabled;
            return this;
        }

        public Builder setAndroidIdEnabled(boolean enabled) {
            config.androidIdEnabled = enabled;
            return this;
        }

        public Builder setImeiEnabled(boolean enabled) {
            config.imeiEnabled = enabled;
            return this;
        }

        public Builder setGdprArea(boolean gdprArea) {
            config.gdprArea = gdprArea;
            return this;
        }

        public Builder setCoppaEnabled(boolean enabled) {
            config.coppaEnabled = enabled;
            return this;
        }

        public Builder setKidsApp(boolean kidsApp) {
            config.kidsApp = kidsApp;
            return this;
        }

        public Builder setAnyNetworkAllowed(boolean allowed) {
            config.anyNetworkAllowed = allowed;
            return this;
        }

        public Builder setCustomDomain(CustomDomainConfig customDomain) {
            config.customDomain = customDomain;
            return this;
        }

        public Builder setAttributionCallback(DeepLinkCallback callback) {
            config.attributionCallback = callback;
            return this;
        }

        public Builder setRemoteConfig(RemoteConfigSettings remoteConfig) {
            config.remoteConfig = remoteConfig;
            return this;
        }

        public Builder setPartnerSdks(List<String> partnerSdks) {
            config.partnerSdks = partnerSdks;
            return this;
        }

        public InitConfig build() {
            return config;
        }
    }
}
