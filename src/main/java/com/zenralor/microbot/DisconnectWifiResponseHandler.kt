package com.zenralor.microbot

internal class DisconnectWifiResponseHandler(private val session: MIBSession<*>) : (AnyResponse<Any>) -> Unit {
    override fun invoke(it: AnyResponse<Any>) {
        // Data that is null or not a String, as with an error reply, counts as failure below.
        val result = it.data as? String
        val map = HashMap<String, Any>().apply {
            Util.Converter.toAnyMap(result)?.let {
                this.putAll(it)
            }
        }
        // A missing or non-Boolean "result" counts as failure.
        val disconnected = map["result"] as? Boolean ?: false
        if (disconnected) {
            session.closure(AnyResponse(true, null))
        } else {
            session.closure(AnyResponse(null, MIBError().also {
                it.title = "Failed to scan wifi"
            }))
        }
    }
}
