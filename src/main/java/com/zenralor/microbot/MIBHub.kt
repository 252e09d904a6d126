package com.zenralor.microbot

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

open class MIBHub {
    /**
     * Starts at zero until the hub data sets it.
     */
    var status = 0
    var id = ""
    var uuid = ""
    var name = ""
    var kind = ""
    var model = ""
    var platform = ""
    @SerializedName("app_version")
    var appVersion = ""
    @SerializedName("sdk_version")
    var sdkVersion = ""
    @SerializedName("system_version")
    var systemVersion = ""
    @SerializedName("msg_version")
    var messageToken = ""
    var locale = ""
    @SerializedName("account_id")
    var accountId = ""
    @SerializedName("latest_version")
    var latestVersion = ""
    var network = ""
    var beacons = ""
    var tags = ""
    @SerializedName("gadget_ids")
    var gadgetIds = ""
    var custom = ""
    @SerializedName("img_url")
    var imgUrl = ""

    /**
     * Function for connecting current hub.
     * @return 'MIBSession' for requested action.
     */
    fun connect(): MIBSession<Unit> {
        // Every action method only forwards this instance to MIBService and returns its session.
        return MIBService.connect(this)
    }

    /**
     * Function for deleting current hub.
     * @return 'MIBSession' for requested action.
     */
    fun delete(): MIBSession<Int> {
        return MIBService.deleteHub(this)
    }

    /**
     * Function for disconnecting current hub.
     * @return 'MIBSession' for requested action.
     */
    fun disconnect(): MIBSession<Void> {
        return MIBService.disconnect(this)
    }

    /**
     * Function for configuring current hub.
     * @param ssid case-sensitive network name for connecting to current hub
     * @param password case-sensitive network password for connecting to current hub
     * @param ip case-sensitive 'IP' address of current hub
     * @param gateway case-sensitive 'gateway' address of current hub
     * @param submask case-sensitive 'submask' of current hub
     * @param dns case-sensitive 'DNS' list of current hub
     * @return 'MIBSession' for requested action.
     */
    fun configure(ssid: String, password: String, ip: String,
                  gateway: String, submask: String, dns: ArrayList<String>): MIBSession<Unit> {
        // The dns list is passed as given; an empty list is forwarded unchanged.
        return MIBService.configure(this, ssid, password, ip, gateway, submask, dns)
    }

    /**
     * Function for scanning available networks at current hub.
     * @return 'MIBSession' for requested action.
     */
    fun scanWifi(): MIBSession<ArrayList<Map<String, Any>>> {
        return MIBService.scanWifi(this)
    }

    /**
     * Function for disconnecting from current hub network.
     * @return 'MIBSession' for requested action.
     */
    fun disconnectWifi(): MIBSession<Void> {
        return MIBService.disconnectWifi(this)
    }

    /**
     * Function for upgrading current hub.
     * @return 'MIBSession' for requested action.
     */
    fun upgrade(): MIBSession<Unit> {
        return MIBService.upgradeHub(this)
    }

    /**
     * Function for authorizing current hub.
     * @return 'MIBSession' for requested action.
     */
    fun authorize(): MIBSession<Void> {
        return MIBService.authorizeHub(this)
    }

    /**
     * Function for renaming current hub name.
     * @param name case-sensitive string for renaming current hub name
     * @return 'MIBSession' for requested action.
     */
    fun updateName(name: String): MIBSession<Void> {
        return MIBService.updateName(this, name)
    }

    /**
     * Function for updating current hub tags.
     * @param tags case-sensitive string list for updating current hub tags
     * @return 'MIBSession' for requested action.
     */
    fun updateTags(tags: ArrayList<String>): MIBSession<Void> {
        return MIBService.updateTags(this, tags)
    }

    /**
     * Function for setting profile image of current hub.
     * @param imageData case-sensitive string for profile image data
     * @return 'MIBSession' for requested action.
     */
    fun setProfileImage(imageData: String): MIBSession<String> {
        return MIBService.setProfileImage(this, imageData)
    }

    /**
     * Function for setting base cloud url of current hub.
     * @param url case-sensitive string for changing base url of current hub
     * @return 'MIBSession' for requested action.
     */
    fun setBaseCloudUrl(url: String): MIBSession<Void> {
        return MIBService.setBaseCloudUrl(this, url)
    }

    /**
     * Function for updating cloud url of current hub.
     * @param url case-sensitive string for cloud url of current hub
     * @return 'MIBSession' for requested action.
     */
    fun updateCloudUrl(url: String): MIBSession<Void> {
        return MIBService.updateCloudUrl(this, url)
    }

    /**
     * Function for revealing current hub.
     * @return 'MIBSession' for requested action.
     */
    fun reveal(): MIBSession<Unit> {
        return MIBService.reveal(this)
    }

    /**
     * Function for retrieving current hub instance as JSON object.
     * @return JSON object of current hub.
     */
    fun toJSON(): JSONObject {
        // Gson serializes every field, including open subclass fields, then JSONObject parses that
        // text; a malformed result throws here, unlike toMap.
        return JSONObject(Gson().toJson(this))
    }

    /**
     * Function for retrieving current hub instance as map.
     * @return map of current hub, or an empty map if conversion fails.
     */
    fun toMap(): Map<String, Any> {
        // Any failure in serializing or converting yields an empty map instead of an exception, so
        // callers cannot tell a failed conversion from a hub with no fields.
        return try {
            Util.Converter.toMapFromJSON(JSONObject(Gson().toJson(this)))
        } catch (e: Exception) {
            HashMap()
        }
    }
}
