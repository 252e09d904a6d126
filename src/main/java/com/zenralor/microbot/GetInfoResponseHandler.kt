package com.zenralor.microbot

import kotlin.jvm.internal.Lambda

internal class GetInfoResponseHandler(private val session: MIBSession<*>) :
    Lambda<Unit>(1), (AnyResponse<Any>) -> Unit {
    override fun invoke(it: AnyResponse<Any>) {
        // The whole response object, not its data, is passed on as the result.
        session.closure(AnyResponse(it, null))
    }
}
