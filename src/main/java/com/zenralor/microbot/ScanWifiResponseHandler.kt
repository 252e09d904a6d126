/*
 * Parses a Wi-Fi scan reply, whose result entry lists access points as strings, into a list of
 * maps for the session.
 */
package com.zenralor.microbot

internal class ScanWifiResponseHandler(private val session: MIBSession<*>) : (AnyResponse<Any>) -> Unit {
    override fun invoke(it: AnyResponse<Any>) {
        val map =
            Util.Converter.toAnyMap(it.data as? String)?.toMutableMap() ?: hashMapOf()
        val result = map["result"]
        // A non-list result gives an empty success; entries that are not strings or that toAnyMap
        // turns into null are skipped.
        if (result != null) {
            val aps = arrayListOf<HashMap<String, Any>>()
            (result as? ArrayList<*>)?.forEach { item ->
                val ap = Util.Converter.toAnyMap(item as? String)
                if (ap != null) {
                    aps.add(ap)
                }
            }
            session.closure(AnyResponse(aps, null))
        } else {
            session.closure(AnyResponse(null, MIBError().also {
                it.title = "Failed to scan wifi"
            }))
        }
    }
}
