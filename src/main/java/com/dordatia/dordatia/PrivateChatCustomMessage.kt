/*
 * Custom RongCloud IM message that carries context, type and extra strings. encode writes them,
 * plus user and mention info, as UTF-8 JSON, and the byte-array constructor reads them back. The
 * Parcel constructor and writeToParcel carry only the three strings, in a fixed order. Any parse
 * failure leaves the affected fields null instead of throwing.
 */
package com.dordatia.dordatia

import android.os.Parcel
import android.os.Parcelable
import io.rong.imlib.MessageTag
import io.rong.imlib.model.MessageContent
import java.nio.charset.StandardCharsets
import org.json.JSONException
import org.json.JSONObject

@MessageTag(value = "s:privateChatCustomMessage", flag = 3)
class PrivateChatCustomMessage : MessageContent {

     var context: String? = null
     var type: String? = null
     private var extra: String? = null

    override fun getExtra(): String? {
        // Null if extra was never set, e.g. after a null or empty payload, or a parcel that
        // carried a null string.
        return extra
    }

    override fun setExtra(extra: String) {
        this.extra = extra
    }

    private constructor() : super()

    constructor(data: ByteArray?) {
        // Null data leaves context, type and extra null.
        if (data == null) {
            return
        }
        var jsonStr: String? = null
        try {
            jsonStr = String(data, StandardCharsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // An empty payload leaves every field null.
        if (jsonStr == null || jsonStr.length == 0) {
            return
        }
        try {
            val jsonObj = JSONObject(jsonStr)
            // optString yields an empty string for a missing key, so after a successful parse
            // these fields are non-null.
            context = jsonObj.optString("context");
            extra = jsonObj.optString("extra");
            // Round-trip example: context "hi" with a null type encodes as {"context":"hi"}, which
            // decodes back with type "" rather than null.
            type = jsonObj.optString("type");
            if (jsonObj.has("user")) {
                // getJSONObject throws when "user" is not an object; the catch then leaves
                // context, extra and type as already set.
                setUserInfo(parseJsonToUserInfo(jsonObj.getJSONObject("user")))
            }
        } catch (e: Exception) {
            // A payload that is not valid JSON lands here with every field still null.
            e.printStackTrace()
        }

    }

    override fun encode(): ByteArray {
        val jsonObj = JSONObject()
        try {
            if (getJSONUserInfo() != null) {
                jsonObj.putOpt("user", getJSONUserInfo())
            }
            if (jsonMentionInfo != null) {
                jsonObj.putOpt("mentionedInfo", jsonMentionInfo)
            }

           // Null fields are left out rather than written as JSON nulls.
           context?.let { jsonObj.putOpt("context", it) }
           type?.let { jsonObj.put("type", it) }
           extra?.let { jsonObj.put("extra", it) }

            // UTF-8 here matches the charset the byte-array constructor decodes with.
            return jsonObj.toString().toByteArray(StandardCharsets.UTF_8)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // Reached only after a JSONException; the byte-array constructor treats this empty result
        // as no content.
        return ByteArray(0)
    }

    // The read order must match writeToParcel: context, type, extra. User info is not carried
    // through the parcel.
    constructor(`in`: Parcel) : super() {
        context = `in`.readString()
        type = `in`.readString()
        extra = `in`.readString()

    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(context);
        dest.writeString(type);
        dest.writeString(extra);
    }

    companion object {
        @JvmField
        val CREATOR = ParcelCreator()
    }

    class ParcelCreator : Parcelable.Creator<PrivateChatCustomMessage> {
        override fun createFromParcel(parcel: Parcel): PrivateChatCustomMessage {
            return PrivateChatCustomMessage(parcel)
        }

        override fun newArray(size: Int): Array<PrivateChatCustomMessage?> {
            return arrayOfNulls(size)
        }
    }
}
