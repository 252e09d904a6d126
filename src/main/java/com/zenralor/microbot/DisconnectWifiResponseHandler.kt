package com.zenralor.microbot

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class DisconnectWifiResponseHandler(
    private val session: MIBSession<*>,
    private val error: Ref.ObjectRef<Error>
) : Lambda<Unit>(1), (AnyResponse<Any>) -> Unit {
    override fun invoke(it: AnyResponse<Any>) {
        // This cast throws if the data is null or not a String.
        val result = it.data as String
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
            error.element = MIBError().also {
                it.title = "Failed to scan wifi"
            }
            session.closure(AnyResponse(null, error.element))
        }
    }
}
