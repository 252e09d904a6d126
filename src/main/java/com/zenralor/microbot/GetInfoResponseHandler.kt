/*
 * Passes the entire response, error included, to the session as successful data.
 */
package com.zenralor.microbot

internal class GetInfoResponseHandler(private val session: MIBSession<*>) : (AnyResponse<Any>) -> Unit {
    override fun invoke(it: AnyResponse<Any>) {
        session.closure(AnyResponse(it, null))
    }
}
