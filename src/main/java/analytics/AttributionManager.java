/*
 * Fetches the app's install attribution from the server, keeps it in shared preferences, and hands
 * listeners either the result or a failure status. initialize loads any cached result.
 * requestAttribution, usually reached through onInstallReport, builds a signed body and queues the
 * first request. The request's error and response callbacks feed retryAttribution, which schedules
 * retryRequest on the SDK's delayed task scheduler until a result arrives, the retry limit is
 * reached or the app goes to the background. stop and resumeRetry pause and restart that loop,
 * sharing the inBackground, polling, retryCount and requestId fields, while notifySuccess and
 * notifyFailure deliver only while notified is false.
 */
package analytics;

import analytics.network.RequestConfig;
import analytics.network.RequestQueue;

import android.text.TextUtils;
import android.util.Pair;

import analytics.config.ConfigSettings;

import com.reyun.solar.engine.network.Request;
import com.reyun.solar.engine.network.VolleyError;
import com.reyun.solar.engine.utils.SharedPreferenceManager;
import com.reyun.solar.engine.utils.SolarEngineUtils;

import analytics.util.Logger;
import analytics.util.NullUtils;

import analytics.permission.PermissionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class AttributionManager {
    public JSONObject attribution;
    /**
     * Key of the pending retry timeout in the delayed task scheduler; stop() cancels the timeout
     * by this key and then clears it.
     */
    public String requestId = UUID.randomUUID().toString();
    /**
     * Number of requests sent, raised by requestAttribution and retryRequest and compared with
     * retryLimit in retryAttribution.
     */
    public int retryCount = 0;
    public long lastRequestTime = 0;
    public final List<AttributionListener> listeners = new ArrayList<>();
    /**
     * Set by stop() and cleared by resumeRetry(); volatile so a write on one thread is seen by the
     * others.
     */
    public volatile boolean inBackground = false;
    /**
     * Set once a notify call reached a non-null listener (so after one with an empty list a later
     * outcome can still be delivered), or once onInstallReport handed on a held attribution.
     */
    public boolean notified;
    /**
     * Read from config key attRetryLimit (default 15) on each requestAttribution call; it is 0
     * until then.
     */
    public int retryLimit;
    /**
     * Mode of the last requestAttribution call: when false, a failed attempt is not retried,
     * though the limit check can still report 1002.
     */
    public boolean polling;
    /**
     * Body and signature from the last composeBody; buildRequest reuses both, so every retry
     * resends the same body and Sig header.
     */
    public JSONObject requestBody;
    public String sign;

    public interface AttributionListener {
        void onAttributed(JSONObject attribution);
        void onFailed(int status);
    }

    /**
     * Reports a failure record (code 20009) labelled http, or socket when the request's timeout
     * config has a request type other than 2; a null request or config keeps http.
     */
    private void logFailure(int status, Request request) {
        try {
            String requestType = "http";
            if (!NullUtils.isNull(request)) {
                if (!NullUtils.isNull(request.getRequestConfig()) && !NullUtils.isNull(request.getRequestConfig().getTimeoutConfig())) {
                    if (request.getRequestConfig().getTimeoutConfig().getRequestType() != 2) {
                        requestType = "socket";
                    }
                }
            }
            LogReporter.create(20009).putString("request_type", requestType)
                    .putString("record_msg", "get attribution failed,errorCode:" + status)
                    .putString("class_name", "AttributionManager")
                    .putString("function_name", "AttributionFailed()")
                    .report();
        } catch (Exception e) {
            Logger.error("AttributionManager", "logRecordFailed", e);
        }
    }

    /**
     * Reports the request's duration, or -1 when cache is true, which is what handleError passes;
     * a missing config throws inside and is only logged.
     */
    private void logRequestDuration(Request request, boolean cache) {
        if(request == null) return;
        try {
            LogReporter.create(20023)
                    .putString("request_type", request.getRequestConfig().getTimeoutConfig().getRequestType() == 2 ? "http" : "socket")
                    .putString("user_domain", request.getRequestConfig().getTimeoutConfig().getDomain())
                    .putLong("api_request_duration", cache ? -1L : request.getDuration())
                    .putString("function_name", "requestAttribution()")
                    .report();
        } catch (Exception e) {
            Logger.error("AttributionManager", "logRecordConsume", e);
        }
    }

    /**
     * Gives status to each non-null listener unless an outcome was already delivered; the failure
     * record is written even with no listener, but not once notified is set.
     */
    private void notifyFailure(int status, Request request) {
        if (notified) return;
        for (AttributionListener listener : listeners) {
            if (listener != null) {
                listener.onFailed(status);
                notified = true;
            }
        }
        logFailure(status, request);
    }

    /**
     * The result is cached and stored before the notified check, so a late success still updates
     * what addListener and requestAttribution hand out later.
     */
    private void notifySuccess(JSONObject attribution) {
        SharedPreferenceManager.getInstance().putString("attribution_cache", attribution.toString());
        this.attribution = attribution;
        if (notified) return;
        for (AttributionListener listener : listeners) {
            if (listener != null) {
                listener.onAttributed(attribution);
                notified = true;
            }
        }
    }

    /**
     * Transport errors retry with true, which reaches buildRequestConfig as its cache flag and
     * forces the HTTPS path for the next attempt.
     */
    private void handleError(VolleyError error, Request request) {
        try {
            Logger.debug("AttributionManager", "attribution error: " + "type = " + error.getClass().getSimpleName()
                    + " statusCode = " + (error.networkResponse == null ? "null" : error.networkResponse.statusCode)
                    + " response = " + (error.networkResponse != null ? Arrays.toString(error.networkResponse.data) : "null"));
            retryAttribution(true, request);
            logRequestDuration(request, true);
        } catch (Exception e) {
            Logger.error("AttributionManager", "handlerError exception", e);
        }
    }

    /**
     * Statuses are judged by their decimal text: any that starts with 1 or 2, such as 1001 or 200,
     * is a final failure. A missing or empty data object, any other non-zero status, data that
     * PermissionUtils.decrypt turns into null, or a response without status leads to a retry with
     * false, which lets TCP be used. Only status 0 with data that decrypts succeeds.
     */
    private void handleResponse(JSONObject response, Request request) {
        Logger.debug("AttributionManager", "attribution response: " + response);
        logRequestDuration(request, false);
        if (response != null && response.has("status")) {
            int status = response.optInt("status");
            String statusText = String.valueOf(status);
            if (statusText.startsWith("1") || statusText.startsWith("2")) {
                notifyFailure(status, request);
                return;
            }
            if (!response.has("data")) {
                retryAttribution(false, request);
                return;
            }
            JSONObject data = response.optJSONObject("data");
            if (data == null || data.length() == 0) {
                retryAttribution(false, request);
                return;
            }
            if (statusText.equals("0")) {
                JSONObject decryptData = PermissionUtils.decrypt(data);
                if (decryptData != null) {
                    notifySuccess(decryptData);
                    return;
                }
            }
            retryAttribution(false, request);
        } else {
            retryAttribution(false, request);
        }
    }

    /**
     * Restarts retrying after stop() only when no outcome is known and the last request was
     * polling. The restart goes to retryAttribution with true, so the next request comes after the
     * usual delay over HTTPS; the request built here only feeds a possible 1002 failure record.
     */
    public void resumeRetry() {
        if(notified || attribution != null) return;
        if (inBackground && polling) {
            inBackground = false;
            retryAttribution(true, buildRequest());
            return;
        }
        inBackground = false;
    }

    /**
     * The limit check comes first, so an exhausted count ends in 1002 even when polling is off or
     * the app is in the background. Example with the default limit 15: the first request makes
     * retryCount 1 and each retry adds 1, so the answer to request 15 finds 15 >= 15 and fails.
     */
    private void retryAttribution(boolean polling, Request request) {
        if (retryCount >= retryLimit) {
            notifyFailure(1002, request);
            return;
        }
        if (!this.polling) return;
        if (inBackground) {
            Logger.warn("AttributionManager", "checkAndRetry is App In Background, stop task");
            return;
        }
        lastRequestTime = System.currentTimeMillis();
        // stop() sets requestId to null; a fresh key is made here when NullUtils.isEmpty reports
        // it empty.
        if (NullUtils.isEmpty(requestId)) {
            requestId = UUID.randomUUID().toString();
        }
        // A retryCount below 7 waits 2000 ms; 7 and above waits 10000 ms.
        int delay = retryCount < 7 ? 2000 : 10000;
        // The first argument is carried to retryRequest, which passes it on to buildRequestConfig.
        SolarEngineSdk.getInstance().getDelayedTaskScheduler().scheduleTimeout(requestId, delay, key -> retryRequest(polling, key));
    }

    public void stop() {
        inBackground = true;
        if (requestId != null) {
            SolarEngineSdk.getInstance().getDelayedTaskScheduler().cancelTimeout(requestId);
            requestId = null;
        }
    }

    /**
     * Adds the listener without a null check and loads the cached attribution; a corrupt cache is
     * logged and leaves attribution null, so a later call makes a request. Nothing is delivered
     * here.
     */
    public void initialize(AttributionListener listener) {
        listeners.add(listener);
        String cache = SharedPreferenceManager.getInstance().getString("attribution_cache", "");
        if (!TextUtils.isEmpty(cache)) {
            try {
                attribution = new JSONObject(cache);
            } catch (Exception e) {
                Logger.error("AttributionManager", "AttributionManager init error", e);
            }
        }
    }

    /**
     * After the install event is loaded (isEnd false: one try) or reported (true: polling). A held
     * attribution the listeners have not had (one kept across a reinstall) is given to them once;
     * otherwise nothing is asked again.
     */
    public void onInstallReport(boolean isEnd) {
        if (attribution == null) {
            requestAttribution(isEnd);
        } else if (!notified) {
            // With attribution set, requestAttribution only delivers it and sends no network
            // request.
            requestAttribution(isEnd);
            notified = true;
        }
    }

    /**
     * A held attribution is given to every non-null listener without checking notified, so
     * repeated calls deliver it again.
     */
    public void requestAttribution(boolean isPolling) {
        Logger.debug("AttributionManager", "Attribution: " + (attribution == null ? "not exist" : attribution) + ",polling:" + isPolling);
        if (this.attribution != null) {
            for (AttributionListener listener : listeners) {
                if(listener != null){
                    listener.onAttributed(this.attribution);
                }
            }
            return;
        }
        // attValidity is in days: once that many days have passed since the first request, no more
        // requests are made. Example: 15 days is 15 * 86400000 = 1296000000 ms.
        int attValidity = ConfigSettings.getInstance().getInt("attValidity", 15);
        long firstRequestTime = SharedPreferenceManager.getInstance().getLong("first_request_attr_time", 0L);
        if (firstRequestTime > 0) {
            long l = System.currentTimeMillis() - firstRequestTime;
            if (l > ((long) attValidity) * 86400000L) {
                Logger.debug("AttributionManager", "requestAttribution exceed attValidity: " + attValidity);
                notifyFailure(1004, null);
                return;
            }
        }
        try {
            // polling is recorded before sending so the callbacks' retryAttribution sees this
            // call's mode.
            this.polling = isPolling;
            retryCount++;
            retryLimit = ConfigSettings.getInstance().getInt("attRetryLimit", 15);
            Pair<JSONObject, String> body = RequestBodyBuilder.composeBody();
            requestBody = body.first;
            sign = body.second;
            Logger.debug("AttributionManager", "requestAttribution body: " + (this.requestBody == null ? "null" : this.requestBody.toString()) + " si: " + this.sign);
            AttributionRequest request = buildRequest();
            // The first request passes false, so TCP is used when it is preferred and a TCP host
            // is configured.
            request.setRequestConfig(buildRequestConfig(false));
            RequestQueue.getInstance().add(request);
            // The first-request time is written only once, after the first enqueue that does not
            // throw, so the validity window counts from that point.
            if (firstRequestTime <= 0) {
                SharedPreferenceManager.getInstance().putLong("first_request_attr_time", System.currentTimeMillis());
            }
        } catch (Exception e) {
            Logger.error("AttributionManager", "AttributionManager requestAttribution error", e);
        }
    }

    /**
     * TCP is chosen only when cache is false, TCP is preferred and domain config 4 has a TCP host;
     * otherwise HTTPS is used. Timeouts come from config in seconds times 1000, and a non-positive
     * result is replaced by the default: tcpTimeout 30 gives 30000 ms, while attTimeout 0 gives
     * the 60000 ms fallback.
     */
    private RequestConfig buildRequestConfig(boolean cache) {
        boolean isTcp = SolarEngineUtils.isTcpPreferred();
        isTcp = cache ? false : isTcp;
        RequestConfig.TimeoutConfig timeoutConfig;
        RequestConfig.Builder builder;
        if (!NullUtils.isEmpty(DomainNameManager.getInstance().getDomainConfig(4).getTcpHost()) && isTcp) {
            builder = new RequestConfig.Builder();
            int tcpTimeout = ConfigSettings.getInstance().getInt("tcpTimeout", 30) * 1000;
            timeoutConfig = SolarEngineUtils.createTcpTimeoutConfig(4, tcpTimeout > 0 ? tcpTimeout : 30000);
        } else {
            builder = new RequestConfig.Builder();
            int attTimeout = ConfigSettings.getInstance().getInt("attTimeout", 60) * 1000;
            timeoutConfig = SolarEngineUtils.createHttpsTimeoutConfig(4, attTimeout > 0 ? attTimeout : 60000);
        }
        return builder.addTimeoutConfig(timeoutConfig, true).setMethod(1).build();
    }

    /**
     * Each call makes a fresh request from the stored requestBody, with sign as the Sig header and
     * its callbacks routed to handleError and handleResponse.
     */
    private AttributionRequest buildRequest() {
        AttributionRequest attributionRequest = new AttributionRequest(
                requestBody, (error, request) -> handleError(error, request), (response, request) -> handleResponse(response, request));
        Map<String, String> header = SolarEngineUtils.getRequestHeaders();
        header.put("Sig", sign);
        attributionRequest.setHeaders(header);
        Map<String, String> map = new HashMap<>();
        attributionRequest.setParams(map);
        attributionRequest.setShouldCache(true);
        attributionRequest.setShouldRetryServerErrors(true);
        attributionRequest.setShouldRetryConnectionErrors(true);
        return attributionRequest;
    }

    /**
     * Skipped when stop() ran after scheduling, so retryCount counts only requests actually sent.
     */
    private void retryRequest(boolean polling, String key) {
        if (!inBackground) {
            retryCount++;
            AttributionRequest request = buildRequest();
            request.setRequestConfig(buildRequestConfig(polling));
            RequestQueue.getInstance().add(request);
        }
    }

    public JSONObject getAttribution() {
        return this.attribution;
    }

    /**
     * With a held attribution, the listener is called at once and not stored, so it hears no later
     * outcome. Otherwise it is kept for notifySuccess and notifyFailure; null is ignored.
     */
    public void addListener(AttributionListener attributionListener) {
        // Read once into a local so the check and the call use the same object.
        JSONObject cachedAttribution = attribution;
        if (cachedAttribution != null && attributionListener != null) {
            attributionListener.onAttributed(cachedAttribution);
            return;
        }
        if (attributionListener != null) {
            listeners.add(attributionListener);
        }
    }
}
