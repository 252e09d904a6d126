/*
 * Keeps SDK-wide state in one singleton. initialize caches Android services and package data, and
 * every other member reads them. Settings and the serialized local hub share one private
 * preferences file named "context", so initialize must run before getValue, setValue, clearAll or
 * any localhub access. The localhub property builds a new HALDevice on every read, and only its
 * setter saves one.
 */
package com.zenralor.microbot

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import com.google.gson.Gson
import java.util.Locale

object MIBContext : Activity() {
    lateinit var applicationID: String
    var appVersion: String = ""
    lateinit var sdkVersion : String
    private var _localhub: HALDevice? = null
    const val TAG = "MIB Context"
    /**
     * Reading this never gives null, because an unset map comes back as a new empty HashMap. So
     * getProductKey returns null only when the name is missing.
     */
    var productKeys : HashMap<String, String>? = null
        get() {
            return field ?: HashMap()
        }
    lateinit var tm: TelephonyManager
    lateinit var conResolver : ContentResolver
    @SuppressLint("StaticFieldLeak")
    lateinit var sharedPreferences : SharedPreferences

    fun initialize(context: Context) {
        // These assignments come before the locale line below because the localhub getter needs
        // sharedPreferences, conResolver and applicationID to be set already.
        sharedPreferences = context.getSharedPreferences("context", Context.MODE_PRIVATE)
        conResolver = context.contentResolver
        tm = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        applicationID = context.packageName
        localhub.locale = context.resources.configuration.locale.country
        // The version is formatted as versionName(versionCode), for example "1.2(5)", and any
        // lookup failure gives "unknown".
        appVersion = try {
            val info = context.packageManager.getPackageInfo(MIBContext.applicationID, 0)
            "${info.versionName}(${info.versionCode})"
        } catch (e: Exception) {
            Log.w(TAG, "Failed to get app version. so use \"unknown\"")
            "unknown"
        }
    }
    fun setValue(key: String, value: String) {
        Log.i("SETVALUE:", "$key, $value")
        sharedPreferences.edit().putString(key, value).apply()
    }
    fun getValue(key: String): String {
        Log.i("Key:", key)
        // A missing key and a stored empty string both return "".
        return sharedPreferences.getString(key, null) ?: ""
    }
    fun getProductKey(productName: String): String? {
        return productKeys?.get(productName)
    }


    var localhub: HALDevice
        @SuppressLint("HardwareIds")
        get() {
            // Stored JSON is used first. If the entry is missing or empty, a fresh descriptor is
            // built from ANDROID_ID, the Bluetooth adapter name, the package name and the device
            // model, and it is not saved here.
            sharedPreferences.getString(MIBConstants.Storage.localhub, null).let {
                if (it != null && it != ""){
                    _localhub = Gson().fromJson(it, HALDevice::class.java)
                } else {
                    _localhub = HALDevice().apply {
                        this.uuid = Settings.Secure.getString(conResolver, Settings.Secure.ANDROID_ID)
                        this.name = BluetoothAdapter.getDefaultAdapter().getName()
                        this.kind = applicationID
                        this.model = Build.MODEL
                        this.platform = "Android"
                    }
                }
            }

            // These three fields are refreshed from the running app and OS on each read, replacing
            // whatever was stored.
            _localhub?.appVersion = MIBContext.appVersion
            _localhub?.systemVersion = android.os.Build.VERSION.RELEASE
            _localhub?.locale = Locale.getDefault().country
            return _localhub!!
        } set(hub) {
            sharedPreferences.edit().putString(MIBConstants.Storage.localhub, Gson().toJson(hub)).apply()

        }

    fun clearAll(prefix : String?) {
        // A null prefix removes nothing, and each matching key gets its own edit and apply.
        if (prefix != null) {
            for (entry in sharedPreferences.all.entries) {
                val key = entry.key
                if (key.startsWith(prefix)) {
                    sharedPreferences.edit().remove(entry.key).apply()
                }
            }
        }
    }
}
