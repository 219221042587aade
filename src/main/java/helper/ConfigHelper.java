/*
 * Static helpers for the remote config flow. parseConfigInfos turns a server reply into
 * RemoteConfigInfo objects, and RemoteConfigStore reads its stored result through it. filterIds
 * cleans id lists. saveReport and reportError push fetch records and failures into the SDK's log
 * channel under codes 20026 and 20027.
 */
package helper;

import analytics.LogReporter;
import analytics.util.NullUtils;

import com.reyun.remote.config.info.RemoteConfigInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import report.ReportData;

public class ConfigHelper {

    /**
     * One info per object in data.params. Never null: a missing or malformed params gives an
     * empty list.
     */
    public static List<RemoteConfigInfo> parseConfigInfos(JSONObject data) {
        List<RemoteConfigInfo> infos = new ArrayList<>();
        // A null data, and a params key that is missing or not an array, both end here with the
        // empty list.
        JSONArray params = NullUtils.isNull(data) ? null : data.optJSONArray("params");
        if (NullUtils.isNull(params)) {
            return infos;
        }
        for (int i = 0; i < params.length(); i++) {
            // Items that are not JSON objects are skipped, so the list can be shorter than params.
            JSONObject item = params.optJSONObject(i);
            if (NullUtils.isNull(item)) {
                continue;
            }
            RemoteConfigInfo info = new RemoteConfigInfo();
            // optString gives "" for a missing name and optInt gives 0 for a missing number, so
            // absent fields never leave nulls except in value.
            info.name = item.optString("name");
            // An explicit JSON null counts as no value.
            info.value = item.isNull("value") ? null : item.opt("value");
            info.source = item.optInt("source");
            info.entity_id = item.optString("entity_id");
            info.group_id = item.optString("group_id");
            info.subject_value = item.optString("subject_value");
            info.data_status = item.optInt("data_status");
            info.status = item.optInt("status");
            infos.add(info);
        }
        return infos;
    }

    /**
     * Drops null and empty ids and repeats, keeping the first-seen order.
     */
    public static List<String> filterIds(List<String> ids) {
        List<String> result = new ArrayList<>();
        if (NullUtils.isNull(ids)) {
            return result;
        }
        for (String id : ids) {
            // Example: ["a", "", "a", null, "b"] gives ["a", "b"]; contains keeps the first "a"
            // and drops the second.
            if (NullUtils.isNotEmpty(id) && !result.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Sends one fetch record through the SDK's log channel.
     */
    public static void saveReport(ReportData report) {
        if (NullUtils.isNull(report)) {
            return;
        }
        LogReporter.create(20026)
                .putInt("result_code", report.resultCode)
                .putString("error_message", report.errorMessage)
                .putString("app_key", report.appKey)
                .putString("param_key", report.paramKey)
                .putString("param_value", String.valueOf(report.paramValue))
                .putInt("retry_count", report.retryCount)
                .putInt("status", report.status)
                .putString("url", report.url)
                .putString("protocol", report.protocol)
                .putLong("prepare_duration", report.prepareDuration)
                .putLong("network_duration", report.networkDuration)
                .putLong("callback_duration", report.callbackDuration)
                .putLong("total_duration", report.totalDuration)
                .putLong("parse_time", report.parseTime)
                .putLong("cost_time", report.costTime)
                .putString("function_name", "saveReport()")
                .report();
    }

    /**
     * Sends one failed-request record through the SDK's log channel.
     */
    public static void reportError(String message, String url, String paramKey) {
        LogReporter.create(20027)
                .putString("record_msg", message)
                .putString("url", url)
                .putString("param_key", paramKey)
                .putString("function_name", "reportError()")
                .report();
    }
}
