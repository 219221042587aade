// Stand-in for the IM library's MessageContent: the base of message classes, with the sender's user info
// written to and read from JSON under the keys id, name and portrait.
package io.rong.imlib.model;

import android.os.Parcelable;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageContent implements Parcelable {
    private UserInfo userInfo;
    private JSONObject mentionInfo;
    private String extra;

    protected MessageContent() {
    }

    public abstract byte[] encode();

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public UserInfo parseJsonToUserInfo(JSONObject json) {
        return new UserInfo(json.optString("id"), json.optString("name"), json.optString("portrait"));
    }

    public JSONObject getJSONUserInfo() {
        if (userInfo == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("id", userInfo.getUserId()).put("name", userInfo.getName())
                    .put("portrait", userInfo.getPortrait());
        } catch (JSONException e) {
            return null;
        }
        return json;
    }

    public JSONObject getJsonMentionInfo() {
        // Always null here, since nothing in this stub sets mentionInfo, while the library builds
        // it from the mentioned info set on the message.
        return mentionInfo;
    }
}
