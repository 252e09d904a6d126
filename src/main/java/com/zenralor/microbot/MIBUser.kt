/*
 * User model that converts itself through Gson: toJSON parses its Gson output into a JSONObject,
 * and toMap does the same but returns an empty map on any failure.
 */
package com.zenralor.microbot

import com.google.gson.Gson
import org.json.JSONObject

class MIBUser {

    var id: String = ""
    var email: String = ""
    var authorized: Boolean? = null
    var language: String = ""

    fun toJSON(): JSONObject {
        return JSONObject(Gson().toJson(this))
    }

    fun toMap(): Map<String, Any> {
        return try {
            Util.Converter.toMapFromJSON(JSONObject(Gson().toJson(this)))
        } catch (e: Exception) {
            HashMap()
        }
    }
}
