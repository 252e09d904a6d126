package com.zenralor.microbot

/**
 * Any reveal error is replaced by a generic connect failure.
 */
internal class RevealResponseHandler(private val session: MIBSession<*>) : (AnyResponse<Any>) -> Unit {
    override fun invoke(it: AnyResponse<Any>) {
        if (it.error == null) {
            session.closure(AnyResponse(true, null))
        } else {
            session.closure(AnyResponse(null, MIBError().also {
                it.title = "Failed to connect"
            }))
        }
    }
}
