/*
 * Converts a battery reply into an integer level for the session, or passes an existing error
 * along unchanged.
 */
package com.zenralor.microbot

internal class GetBatteryResponseHandler(private val session: MIBSession<*>) : (AnyResponse<Any>) -> Unit {
    override fun invoke(it: AnyResponse<Any>) {
        if (it.error == null) {
            val map = it.data as? Map<String, Any?>
            // A missing, non-map or empty payload all produce the same unknown-response error.
            if (map.isNullOrEmpty()) {
                session.closure(AnyResponse(null, MIBError().also {
                    it.title = "Failed to get battery, unknown server response"
                }))
            } else {
                val batteryLevel = map["battery"] as? Double
                if (batteryLevel != null) {
                    // The level must arrive as a Double and is truncated, so 87.9 becomes 87.
                    session.closure(AnyResponse(batteryLevel.toInt(), null))
                } else {
                    session.closure(AnyResponse(null, MIBError().also {
                        it.title = "Failed to get battery, unknown server response"
                    }))
                }
            }
        } else {
            session.closure(AnyResponse(null, it.error))
        }
    }
}
