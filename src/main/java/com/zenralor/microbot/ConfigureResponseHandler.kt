package com.zenralor.microbot

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

/**
 * Any error from configure is reported to the session as a generic connect failure, and the
 * original error is dropped.
 */
internal class ConfigureResponseHandler(
    private val session: MIBSession<*>,
    private val error: Ref.ObjectRef<Error>
) : Lambda<Unit>(1), (AnyResponse<Any>) -> Unit {
    override fun invoke(it: AnyResponse<Any>) {
        if (it.error == null) {
            session.closure(AnyResponse(true, null))
        } else {
            // The error is also stored in the shared ref so the caller can read it afterwards.
            error.element = MIBError().also {
                it.title = "Failed to connect"
            }
            session.closure(AnyResponse(null, error.element))
        }
    }
}
