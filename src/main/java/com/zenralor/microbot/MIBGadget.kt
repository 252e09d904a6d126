/*
 * Models one gadget as a record that Gson can serialize, and exposes its remote operations. Fields
 * marked with SerializedName map to snake_case JSON keys. The action methods pass this instance to
 * MIBService and return its MIBSession results, so whatever field values are set at call time are
 * what gets sent.
 */
package com.zenralor.microbot

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

class MIBGadget {
    var id: String = ""
    var uuid: String = ""
    var name: String = ""
    var kind: String = ""
    var mac: String = ""
    @SerializedName("sdk_version")
    var sdkVersion: String = ""
    @SerializedName("is_depr")
    var isDeprecated: Int = 0
    /**
     * Transient keeps this out of Gson output, and the getter derives it, true only when
     * sdkVersion equals "0.0".
     */
    @Transient
    var isLegacy: Boolean = false
        get() = sdkVersion == "0.0"
        private set
    @SerializedName("firmware_version")
    var firmwareVersion: String = ""
    @SerializedName("model_number")
    var modelNumber: Int = -1
    var battery: Int = -1
        /**
         * The JVM accessor names are changed because a plain getBattery accessor would clash with
         * the getBattery() method below.
         */
        @JvmName("getBatteryLevel") get
        @JvmName("setBatteryLevel") set
    var beacon: String = ""
    var security: String = ""
    @SerializedName("account_id")
    var accountId: String = ""
    var status: Int = -1
    @SerializedName("latest_version")
    var latestVersion: String = ""
    @SerializedName("hub_id")
    var hubId: String = ""
    @SerializedName("model_name")
    var modelName: String = ""
    var protocol: Int = -1
    var custom: String = ""
    var tags: String = ""
    @SerializedName("img_url")
    var imgUrl: String = ""
    var usable: Boolean = true

    fun toJSON(): JSONObject {
        // Goes through a Gson string first, so the JSON keys follow the SerializedName names.
        return JSONObject(Gson().toJson(this))
    }
    fun toMap(): Map<String, Any> {
        // Any conversion failure gives an empty map instead of throwing.
        return try {
            Util.Converter.toMapFromJSON(JSONObject(Gson().toJson(this)))
        } catch (e: Exception) {
            hashMapOf()
        }
    }

    fun pair(otpSecret : String): MIBSession<Map<String,Any>> {
        return MIBService.pair(this,otpSecret)
    }

    fun cancelPairing() {
        MIBService.cancelPairing(this)
    }

    fun reveal(): MIBSession<Unit> {
        return MIBService.reveal(this)
    }

    fun getBattery(): MIBSession<Int> {
        return MIBService.getBattery(this)
    }

    fun upgrade(): MIBSession<Unit> {
        return MIBService.upgradeGadget(this)
    }

    /**
     * The vararg array is spread again so MIBService receives the arguments one by one.
     */
    fun callEndpoint(otp : Int,name : String, vararg args: Any): MIBSession<Any> {
        return MIBService.callGadgetEndpoint(this,otp, name,*args)
    }

    fun unpair(): MIBSession<Unit> {
        return MIBService.unpair(this)
    }

    fun updateName(name: String): MIBSession<Void> {
        return MIBService.updateName(this, name)
    }

    fun updateTags(tags: ArrayList<String>): MIBSession<Void> {
        return MIBService.updateTags(this, tags)
    }

    fun setProfileImage(imageData: String): MIBSession<String> {
        return MIBService.setProfileImage(this, imageData)
    }

    fun updateCustom(custom: HashMap<String, Any>): MIBSession<Void> {
        return MIBService.updateCustom(this, custom)
    }

    fun addWithHTTP(otpSecret: String): MIBSession<Void> {
        return MIBService.addWithHTTP( this, otpSecret)
    }

    fun removeWithHTTP(): MIBSession<Void> {
        return MIBService.removeWithHTTP(this)
    }
    override fun toString(): String {
        return "uuid: $uuid\nname: $name\nkind: $kind\nis legacy: $isLegacy"
    }

}
