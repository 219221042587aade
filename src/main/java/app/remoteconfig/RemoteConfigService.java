/*
 * Fetches remote configuration for a parameter key on a single background thread by posting a
 * ConfigRequest to the shared RequestQueue. On success it stores the response data and combination
 * id in shared preferences, notifies parameter listeners, refreshes the stored group and
 * experiment id lists, and resolves the key to a value for the callback. On error, or when the
 * response lacks data or a combination id, it reports the failure and answers from locally stored
 * values. Two parallel paths exist: ResultCallback without a default, and RemoteConfigCallback
 * with a default. The timing fields and report are instance state: each fetch replaces report and
 * requestStartTime, and recordResult turns the timestamps into durations before saving the report.
 */
package app.remoteconfig;

import report.ReportData;

import helper.ConfigBodyBuilder;
import helper.ConfigHelper;

import analytics.network.NetworkResponse;
import analytics.network.RequestQueue;

import android.os.SystemClock;

import com.reyun.remote.config.info.RemoteConfigInfo;
import com.reyun.solar.engine.network.Request;
import com.reyun.solar.engine.network.VolleyError;
import com.reyun.solar.engine.utils.SharedPreferenceManager;

import analytics.util.Logger;
import analytics.util.NullUtils;

import analytics.permission.PermissionUtils;

import listener.ParamListenerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.remoteconfig.FastRemoteConfigReader;
import sdk.remoteconfig.RemoteConfigCallback;
import sdk.remoteconfig.RemoteConfigSettings;
import sdk.remoteconfig.ResultCallback;

/**
 * 远程配置服务
 */
public final class RemoteConfigService {

    /**
     * Only read when building the report, where a nonzero count is reduced by one.
     */
    public volatile int retryCount;
    /**
     * Values from SystemClock.elapsedRealtime in milliseconds. Zero means the step has not been
     * reached yet, which fillReportInfo checks for.
     */
    public long requestStartTime;
    public long requestSentTime;
    public long responseTime;
    public long callbackTime;
    public String errorMessage;

    /**
     * Replaced with a fresh object at the start of each fetch, then filled and saved by
     * recordResult when a value is delivered.
     */
    public ReportData report;
    public RequestQueue requestQueue;

    /**
     * One worker thread, so request setup for successive fetch calls runs one at a time, in the
     * order the calls were made.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "SE_REMOTE_CONFIG_REPORT"));

    public RemoteConfigService() {
        retryCount = 0;
        requestStartTime = 0;
        requestSentTime = 0;
        responseTime = 0;
        callbackTime = 0;
        errorMessage = "";
    }

    /**
     * Returns at once; the callback is invoked later, from the response or error path.
     */
    public void fetchConfig(String paramKey, ResultCallback callBack) {
        if (NullUtils.isNotNull(executor)) {
            executor.execute(() -> sendRequest(paramKey, callBack));
        }
    }

    public void fetchConfigWithDefault(String paramKey, Object defaultValue, RemoteConfigCallback callback) {
        if (NullUtils.isNotNull(executor)) {
            executor.execute(() -> sendRequestWithDefault(paramKey, defaultValue, callback));
        }
    }

    // ==================== 核心工具方法 ====================

    /**
     * 记录请求结果
     */
    private void recordResult(String paramKey, Object paramValue) {
        // The callback time is stamped before the report is filled so that callbackDuration and
        // totalDuration include this step.
        callbackTime = SystemClock.elapsedRealtime();
        fillReportInfo(paramKey, paramValue);
        ConfigHelper.saveReport(report);
    }

    /**
     * 无默认值的回退回调
     */
    private void fallbackCallback(final ResultCallback callBack, final String paramKey) {
        // With a null callback or an empty key, nothing is recorded and nothing is called.
        if (NullUtils.isNull(callBack) || NullUtils.isEmpty(paramKey)) {
            return;
        }
        Object configValue = FastRemoteConfigReader.getInstance().getRemoteConfigValue(paramKey);
        recordResult(paramKey, configValue);
        callBack.onResult(configValue);
    }

    /**
     * 带默认值的回退回调
     */
    private void fallbackCallbackWithDefault(final RemoteConfigCallback callback, final String paramKey, final Object defaultValue) {
        if (NullUtils.isNull(callback) || NullUtils.isEmpty(paramKey)) {
            return;
        }
        Object configValue = null;
        // This key asks for every stored value at once. If reading them throws, the error is
        // logged and the callback still receives null.
        if (paramKey.equals("se_param_key_fetch_all")) {
            try {
                configValue = FastRemoteConfigReader.getInstance().getAllRemoteConfigValues();
            } catch (Exception e) {
                Logger.error("RemoteConfigService", "setCallBack exception:", e);
            }
        } else {
            configValue = FastRemoteConfigReader.getInstance().getRemoteConfigValueOrDefault(paramKey, defaultValue);
        }
        recordResult(paramKey, configValue);
        callback.onResult(configValue);
    }

    /**
     * 更新 groupid / experiments_groupid 列表
     */
    private void updateGroupIds(List<RemoteConfigInfo> infoList) {
        // The two lists drop duplicate entity ids but keep first-seen order. Infos with any source
        // other than 1 or 2 are ignored.
        List<String> groupIdList = new ArrayList<>();
        List<String> experimentIdList = new ArrayList<>();
        for (RemoteConfigInfo info : infoList) {
            if (NullUtils.isNotNull(info)) {
                // source 1: 分组, source 2: 实验
                switch (info.source) {
                    case 1:
                        if (!groupIdList.contains(info.entity_id)) {
                            groupIdList.add(info.entity_id);
                        }
                        break;
                    case 2:
                        if (!experimentIdList.contains(info.entity_id)) {
                            experimentIdList.add(info.entity_id);
                        }
                        break;
                }
            }
        }

        // Each list is saved as a comma-joined string after ConfigHelper.filterIds. For example,
        // group ids a, b, a become "a,b" if the filter keeps both. An empty list before or after
        // filtering stores an empty string, which replaces ids saved earlier.
        if (!groupIdList.isEmpty()) {
            List<String> saveGroupList = ConfigHelper.filterIds(groupIdList);
            if (NullUtils.isNotNull(saveGroupList) && !saveGroupList.isEmpty()) {
                String groupIdStr = PermissionUtils.join(saveGroupList, ',');
                SharedPreferenceManager.getInstance().putString("group_id_list", groupIdStr);
            } else {
                SharedPreferenceManager.getInstance().putString("group_id_list", "");
            }
        } else {
            SharedPreferenceManager.getInstance().putString("group_id_list", "");
        }

        if (!experimentIdList.isEmpty()) {
            List<String> saveExpList = ConfigHelper.filterIds(experimentIdList);
            if (NullUtils.isNotNull(saveExpList) && !saveExpList.isEmpty()) {
                String expIdStr = PermissionUtils.join(saveExpList, ',');
                SharedPreferenceManager.getInstance().putString("experiments_group_id_list", expIdStr);
            } else {
                SharedPreferenceManager.getInstance().putString("experiments_group_id_list", "");
            }
        } else {
            SharedPreferenceManager.getInstance().putString("experiments_group_id_list", "");
        }
    }

    private void fillReportInfo(String key, Object value) {
        if (NullUtils.isNotNull(report)) {
            // Always -1 here, whatever the outcome.
            report.resultCode = -1;
            report.errorMessage = errorMessage;
            report.appKey = RemoteConfigSettings.getInstance().getAppKey();
            // For example, a retryCount of 3 is reported as 2, and 0 stays 0.
            report.retryCount = (retryCount == 0) ? 0 : (retryCount - 1);
            // Example: start 1000, sent 1005, response 1205 and callback 1210 give prepare 5,
            // network 200, callback 5 and total 210. While responseTime is still 0,
            // networkDuration is 0 and callbackDuration is measured from the start.
            report.prepareDuration = (requestSentTime == 0) ? 0 : (requestSentTime - requestStartTime);
            report.networkDuration = (responseTime == 0) ? 0 : (responseTime - requestSentTime);
            report.callbackDuration = (responseTime == 0) ? (callbackTime - requestStartTime) : (callbackTime - responseTime);
            report.totalDuration = callbackTime - requestStartTime;
            report.paramKey = key;
            report.paramValue = value;
        }
    }

    /**
     * The body is built between the start and sent timestamps, so prepareDuration measures
     * building it.
     */
    private void requestConfig(String paramKey, ResultCallback callBack) {
        report = new ReportData();
        requestStartTime = SystemClock.elapsedRealtime();
        JSONObject body = ConfigBodyBuilder.build();
        Logger.debug("RemoteConfigService", "body:" + body);
        requestSentTime = SystemClock.elapsedRealtime();
        Map headers = new HashMap<>();
        // The queue is fetched lazily on the first request and kept after that.
        ensureRequestQueue();
        requestQueue.add(createRequest(headers, body, callBack, paramKey));
    }

    private void requestConfigWithDefault(String paramKey, Object defaultValue, RemoteConfigCallback callback) {
        report = new ReportData();
        requestStartTime = SystemClock.elapsedRealtime();
        JSONObject body = ConfigBodyBuilder.build();
        Logger.debug("RemoteConfigService", "body:" + body);
        requestSentTime = SystemClock.elapsedRealtime();
        Map headers = new HashMap<>();
        ensureRequestQueue();
        requestQueue.add(createRequestWithDefault(headers, body, callback, paramKey, defaultValue));
    }

    private void sendRequestWithDefault(String paramKey, Object defaultValue, RemoteConfigCallback callback) {
        requestConfigWithDefault(paramKey, defaultValue, callback);
    }

    private void sendRequest(String paramKey, ResultCallback callBack) {
        requestConfig(paramKey, callBack);
    }

    /**
     * These four methods only forward to the handlers; the lambdas built in createRequest and
     * createRequestWithDefault capture the key, callback and default for each request.
     */
    private void onRequestError(String paramKey, ResultCallback callBack, VolleyError error, Request request) {
        handleError(error, paramKey, callBack, request);
    }

    private void onRequestErrorWithDefault(String paramKey, RemoteConfigCallback callback, Object defaultValue, VolleyError error, Request request) {
        handleErrorWithDefault(error, paramKey, callback, defaultValue, request);
    }

    private void onRequestSuccess(ResultCallback callBack, String paramKey, JSONObject response, Request request) {
        handleResponse(response, callBack, paramKey, request);
    }

    private void onRequestSuccessWithDefault(RemoteConfigCallback callback, String paramKey, Object defaultValue, JSONObject response, Request request) {
        handleResponseWithDefault(response, callback, paramKey, defaultValue, request);
    }

    private String buildErrorMessage(VolleyError error) {
        // The plain message is kept for the report. The returned text adds the status and the
        // response body, decoded with the default charset, for example
        // "msg,statusCode:500,data:...". A null message becomes the text "null" by string
        // concatenation.
        errorMessage = error.getMessage();
        String msg = error.getMessage();
        // The raw response bytes are logged as a numeric array via Arrays.toString.
        Logger.error("RemoteConfigService", "RemoteConfig error: " +
                "type = " + error.getClass().getSimpleName() +
                " ,message = " + errorMessage +
                " ,responseCode = " + (error.networkResponse == null ? "null" : error.networkResponse.statusCode) +
                " ,response = " + (error.networkResponse == null ? "null" : Arrays.toString(error.networkResponse.data)));
        NetworkResponse response = error.networkResponse;
        if (NullUtils.isNotNull(response)) {
            byte[] bytes = response.data;
            String data = new String(bytes == null ? "".getBytes() : bytes);
            msg += ",statusCode:" + response.statusCode + ",data:" + data;
        }
        return msg;
    }

    private String updateRequestInfo(Request request) {
        // Stamped on both the success and error paths, which makes it the end point of
        // networkDuration. A request type of 2 is reported as https; any other type is reported as
        // tcp.
        responseTime = SystemClock.elapsedRealtime();
        String url = "";
        if (request != null && request.getActiveChannel() != null) {
            url = request.getActiveChannel().getUrl();
            report.url = url;
            report.protocol = request.getActiveChannel().getRequestType() == 2 ? "https" : "tcp";
        }
        return url;
    }

    private ConfigRequest createRequest(Map headers, JSONObject body, final ResultCallback callBack, final String paramKey) {
        ConfigRequest request = new ConfigRequest(body,
                (volleyError, req) -> onRequestError(paramKey, callBack, volleyError, req),
                (response, req) -> onRequestSuccess(callBack, paramKey, (JSONObject) response, req));
        // Caching is enabled, and both server and connection errors are retried under the
        // ConfigRequest retry policy.
        request.setShouldCache(true);
        request.setShouldRetryServerErrors(true);
        request.setShouldRetryConnectionErrors(true);
        request.setHeaders(headers);
        // Headers and params are sent as empty maps.
        Map<String, String> params = new HashMap<>();
        request.setParams(params);
        return request;
    }

    private ConfigRequest createRequestWithDefault(Map headers, JSONObject body, final RemoteConfigCallback callback, final String paramKey, final Object defaultValue) {
        ConfigRequest request = new ConfigRequest(body,
                (volleyError, req) -> onRequestErrorWithDefault(paramKey, callback, defaultValue, volleyError, req),
                (response, req) -> onRequestSuccessWithDefault(callback, paramKey, defaultValue, (JSONObject) response, req));
        request.setShouldCache(true);
        request.setShouldRetryServerErrors(true);
        request.setShouldRetryConnectionErrors(true);
        request.setHeaders(headers);
        Map<String, String> params = new HashMap<>();
        request.setParams(params);
        return request;
    }

    private void ensureRequestQueue() {
        if (requestQueue != null) {
            return;
        }
        requestQueue = RequestQueue.getInstance();
    }

    // ==================== 配置解析 ====================

    /**
     * 带默认值的配置解析
     */
    private void resolveParamWithDefault(String paramKey, Object defaultValue, RemoteConfigCallback callback, List<RemoteConfigInfo> infoList) {
        Object value = null;
        try {
            // With no parsed infos, the stored value for the key (or the default) is delivered.
            // Otherwise the first info whose name matches is used. If its value is null, or no
            // info matches, the stored value or default is delivered instead. Unless an exception
            // is thrown, the callback is called once.
            if (infoList.isEmpty()) {
                value = FastRemoteConfigReader.getInstance().getRemoteConfigValueOrDefault(paramKey, defaultValue);
                recordResult(paramKey, value);
                if (NullUtils.isNotNull(callback)) {
                    callback.onResult(value);
                }
            } else {
                for (RemoteConfigInfo remoteConfigInfo : infoList) {
                    // An info with a null name throws here, which leads to the catch block and
                    // delivers the plain default.
                    if (NullUtils.isNotNull(remoteConfigInfo) && remoteConfigInfo.name.equals(paramKey)) {
                        value = FastRemoteConfigReader.getInstance().getValueFromInfoOrDefault(remoteConfigInfo, defaultValue);
                        if (NullUtils.isNotNull(value)) {
                            recordResult(paramKey, value);
                            if (NullUtils.isNotNull(callback)) {
                                callback.onResult(value);
                            }
                        }
                        break;
                    }
                }
                if (NullUtils.isNull(value)) {
                    value = FastRemoteConfigReader.getInstance().getRemoteConfigValueOrDefault(paramKey, defaultValue);
                    recordResult(paramKey, value);
                    if (NullUtils.isNotNull(callback)) {
                        callback.onResult(value);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("RemoteConfigService", e.toString());
            if (NullUtils.isNotNull(callback)) {
                callback.onResult(defaultValue);
            }
        }
    }

    /**
     * 无默认值的配置解析
     */
    private void resolveParam(String paramKey, ResultCallback callBack, List<RemoteConfigInfo> infoList) {
        // Same lookup order without a default. On an exception, the error is only logged and the
        // callback is not called.
        try {
            Object value = null;
            if (infoList.isEmpty()) {
                value = FastRemoteConfigReader.getInstance().getRemoteConfigValue(paramKey);
                recordResult(paramKey, value);
                if (NullUtils.isNotNull(callBack)) {
                    callBack.onResult(value);
                }
            } else {
                for (RemoteConfigInfo remoteConfigInfo : infoList) {
                    if (NullUtils.isNotNull(remoteConfigInfo) && remoteConfigInfo.name.equals(paramKey)) {
                        value = FastRemoteConfigReader.getInstance().getValueFromInfo(remoteConfigInfo);
                        if (NullUtils.isNotNull(value)) {
                            recordResult(paramKey, value);
                            if (NullUtils.isNotNull(callBack)) {
                                callBack.onResult(value);
                            }
                        }
                        break;
                    }
                }
                if (NullUtils.isNull(value)) {
                    value = FastRemoteConfigReader.getInstance().getRemoteConfigValue(paramKey);
                    recordResult(paramKey, value);
                    if (NullUtils.isNotNull(callBack)) {
                        callBack.onResult(value);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("RemoteConfigService", e.toString());
        }
    }

    // ==================== 响应/错误处理 ====================

    private void handleError(VolleyError error, String paramKey, ResultCallback callBack, Request request) {
        try {
            // The URL comes from the active channel, or is empty when there is none. After the
            // error is reported, the callback receives the locally stored value.
            String url = updateRequestInfo(request);
            ConfigHelper.reportError(buildErrorMessage(error), url, paramKey);
            fallbackCallback(callBack, paramKey);
            Logger.error("RemoteConfigService", "data object is null");
        } catch (Exception e) {
            Logger.error("RemoteConfigService", "RemoteConfig Exception = " + e);
        }
    }

    private void handleErrorWithDefault(VolleyError error, String paramKey, RemoteConfigCallback callback, Object defaultValue, Request request) {
        try {
            updateRequestInfo(request);
            // Uses report.url, which updateRequestInfo sets only when the request has an active
            // channel.
            ConfigHelper.reportError(buildErrorMessage(error), report.url, paramKey);
            fallbackCallbackWithDefault(callback, paramKey, defaultValue);
        } catch (Exception e) {
            Logger.error("RemoteConfigService", "RemoteConfig Exception", e);
        }
    }

    /**
     * 带默认值的成功响应处理
     */
    private void handleResponseWithDefault(JSONObject response, RemoteConfigCallback callback, String paramKey, Object defaultValue, Request request) {
        try {
            updateRequestInfo(request);
            Logger.debug("RemoteConfigService", "RemoteConfig response = " + response.toString());
            // A missing data object or an empty combination id leads to the local fallback without
            // writing anything to preferences.
            JSONObject data = response.optJSONObject("data");
            if (NullUtils.isNull(data)) {
                fallbackCallbackWithDefault(callback, paramKey, defaultValue);
                return;
            }

            String combinationId = data.optString("_combination_id");
            if (NullUtils.isEmpty(combinationId)) {
                fallbackCallbackWithDefault(callback, paramKey, defaultValue);
                return;
            }

            List<RemoteConfigInfo> infoList = ConfigHelper.parseConfigInfos(data);
            JSONArray params = data.optJSONArray("params");
            // The full data is stored only when params is non-empty, so a response without params
            // keeps the earlier stored result. The combination id is stored in either case.
            if (NullUtils.isNotNull(params) && params.length() > 0) {
                SharedPreferenceManager.getInstance().putString("reciever_result", data.toString());
            }
            SharedPreferenceManager.getInstance().putString("combination_id", combinationId);

            // Listeners receive the infos from this response only.
            if (!infoList.isEmpty()) {
                dispatchParams(infoList);
            }

            // Group and experiment ids are rebuilt from the stored result, which can be an earlier
            // response if this one had no params.
            String receiverResult = SharedPreferenceManager.getInstance().getString("reciever_result", "");
            if (NullUtils.isNotEmpty(receiverResult)) {
                List<RemoteConfigInfo> storedInfoList = ConfigHelper.parseConfigInfos(new JSONObject(receiverResult));
                if (!storedInfoList.isEmpty()) {
                    updateGroupIds(storedInfoList);
                }
            }

            // An empty key or a null callback skips delivery and recording. The fetch-all key
            // returns every value through getRemoteConfigValueFast with the default.
            if (NullUtils.isNotEmpty(paramKey) && NullUtils.isNotNull(callback)) {
                if (paramKey.equals("se_param_key_fetch_all")) {
                    Object allValues = FastRemoteConfigReader.getInstance().getRemoteConfigValueFast(defaultValue);
                    recordResult("se_param_key_fetch_all", allValues);
                    callback.onResult(allValues);
                } else {
                    resolveParamWithDefault(paramKey, defaultValue, callback, infoList);
                }
            }
        } catch (Exception e) {
            Logger.error("RemoteConfigService", "RemoteConfig onResponse Exception: ", e);
        }
    }

    /**
     * 无默认值的成功响应处理
     */
    private void handleResponse(JSONObject response, ResultCallback callBack, String paramKey, Request request) {
        try {
            updateRequestInfo(request);
            Logger.debug("RemoteConfigService", "RemoteConfig response = " + response);
            JSONObject data = response.optJSONObject("data");
            if (NullUtils.isNull(data)) {
                fallbackCallback(callBack, paramKey);
                Logger.error("RemoteConfigService", "data object is null");
                return;
            }

            String combinationId = data.optString("_combination_id");
            if (NullUtils.isEmpty(combinationId)) {
                fallbackCallback(callBack, paramKey);
                Logger.error("RemoteConfigService", "combinationid is empty");
                return;
            }

            List<RemoteConfigInfo> infoList = ConfigHelper.parseConfigInfos(data);
            JSONArray params = data.optJSONArray("params");
            if (NullUtils.isNotNull(params) && params.length() > 0) {
                SharedPreferenceManager.getInstance().putString("reciever_result", data.toString());
            }
            SharedPreferenceManager.getInstance().putString("combination_id", combinationId);

            if (!infoList.isEmpty()) {
                dispatchParams(infoList);
            }

            String receiverResult = SharedPreferenceManager.getInstance().getString("reciever_result", "");
            if (NullUtils.isNotEmpty(receiverResult)) {
                // A stored result that cannot be parsed also removes combination_id. In the
                // with-default path, the same failure goes to the outer catch and no value is
                // delivered.
                try {
                    List<RemoteConfigInfo> storedInfoList = ConfigHelper.parseConfigInfos(new JSONObject(receiverResult));
                    if (!storedInfoList.isEmpty()) {
                        updateGroupIds(storedInfoList);
                    }
                } catch (JSONException e) {
                    SharedPreferenceManager.getInstance().remove("combination_id");
                    Logger.error("RemoteConfigService", "RemoteConfig receiverResult exception: ", e);
                }
            }

            // Unlike the with-default path, this path has no fetch-all case and calls resolveParam
            // for any key.
            resolveParam(paramKey, callBack, infoList);
        } catch (Exception e) {
            Logger.error("RemoteConfigService", "RemoteConfig Exception: ", e);
        }
    }

    /**
     * 分发参数到监听器
     */
    private void dispatchParams(List<RemoteConfigInfo> infoList) {
        // Passes the freshly parsed infos to every listener registered with ParamListenerManager.
        ParamListenerManager.getInstance().notifyListeners(infoList);
    }
}
