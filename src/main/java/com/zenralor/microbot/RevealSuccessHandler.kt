package com.zenralor.microbot

import kotlin.jvm.internal.Lambda

internal class RevealSuccessHandler(private val session: MIBSession<*>) :
    Lambda<Unit>(1), (AnyResponse<Any>) -> Unit {
    override fun invoke(it: AnyResponse<Any>) {
        // Success is reported without checking whether the response carried an error.
        session.closure(AnyResponse(Unit, null))
    }
}
