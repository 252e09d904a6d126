/*
 * Turns a configure reply into the session's result: true on success, otherwise a generic connect
 * failure that drops the original error.
 */
package com.zenralor.microbot

internal class ConfigureResponseHandler(private val session: MIBSession<*>) : (AnyResponse<Any>) -> Unit {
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
