package com.zenralor.microbot

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

/**
 * Any reveal error is replaced by a generic connect failure, which is also stored in the shared
 * ref.
 */
internal class RevealResponseHandler(
    private val session: MIBSession<*>,
    private val error: Ref.ObjectRef<Error>
) : Lambda<Unit>(1), (AnyResponse<Any>) -> Unit {
    override fun invoke(it: AnyResponse<Any>) {
        if (it.error == null) {
            session.closure(AnyResponse(true, null))
        } else {
            error.element = MIBError().also {
                it.title = "Failed to connect"
            }
            session.closure(AnyResponse(null, error.element))
        }
    }
}
