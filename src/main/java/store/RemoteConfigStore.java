/*
 * Keeps no state in memory: each lookup parses the preference text again, so values written
 * elsewhere show up at once. getInfo searches the list from getAllInfos, and hasSubmitted and
 * markSubmitted share readSubmitted and submissionKey.
 */
package store;

import analytics.util.Logger;
import analytics.util.NullUtils;

import com.reyun.remote.config.info.RemoteConfigInfo;
import com.reyun.solar.engine.utils.SharedPreferenceManager;

import helper.ConfigHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The last server result, read from prefs "reciever_result" on every call, and the persisted set of
 * A/B shunt submissions.
 */
public class RemoteConfigStore {

    public static RemoteConfigStore getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Null when nothing is stored.
     */
    public List<RemoteConfigInfo> getAllInfos() {
        String stored = SharedPreferenceManager.getInstance().getString("reciever_result", "");
        if (NullUtils.isEmpty(stored)) {
            return null;
        }
        try {
            // A stored reply without a params array gives an empty list here, so null only means
            // nothing stored or unreadable text.
            return ConfigHelper.parseConfigInfos(new JSONObject(stored));
        } catch (JSONException e) {
            Logger.error("RemoteConfigStore", "getAllInfos Exception:", e);
            return null;
        }
    }

    public RemoteConfigInfo getInfo(String name) {
        List<RemoteConfigInfo> infos = getAllInfos();
        if (NullUtils.isNull(infos) || NullUtils.isEmpty(name)) {
            return null;
        }
        for (RemoteConfigInfo info : infos) {
            // When names repeat, the first info with that name wins.
            if (name.equals(info.name)) {
                return info;
            }
        }
        return null;
    }

    public boolean hasSubmitted(String subjectValue, String groupId, String entityId, String appKey) {
        JSONArray submitted = readSubmitted();
        String key = submissionKey(subjectValue, groupId, entityId, appKey);
        for (int i = 0; i < submitted.length(); i++) {
            if (key.equals(submitted.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * synchronized keeps two concurrent marks from both reading the old array and one overwriting
     * the other's key.
     */
    public synchronized void markSubmitted(String subjectValue, String groupId, String entityId, String appKey) {
        if (hasSubmitted(subjectValue, groupId, entityId, appKey)) {
            return;
        }
        JSONArray submitted = readSubmitted();
        // The array is read again after the check, the new key is appended at its end, and then
        // the whole text is written back.
        submitted.put(submissionKey(subjectValue, groupId, entityId, appKey));
        SharedPreferenceManager.getInstance().putString("remote_config_submitted", submitted.toString());
    }

    private JSONArray readSubmitted() {
        String stored = SharedPreferenceManager.getInstance().getString("remote_config_submitted", "");
        if (NullUtils.isNotEmpty(stored)) {
            try {
                return new JSONArray(stored);
            } catch (JSONException e) {
                Logger.error("RemoteConfigStore", "readSubmitted Exception:", e);
            }
        }
        return new JSONArray();
    }

    private static String submissionKey(String subjectValue, String groupId, String entityId, String appKey) {
        // Example: ("u1", "g2", "e3", "k4") gives the text ["u1","g2","e3","k4"]; quoting each
        // value keeps ids that contain commas from running together.
        return new JSONArray().put(subjectValue).put(groupId).put(entityId).put(appKey).toString();
    }

    private static class SingletonHolder {
        private static final RemoteConfigStore instance = new RemoteConfigStore();
    }
}
