/*
 * Reports success to the session with Unit, whatever the response holds.
 */
package com.zenralor.microbot

internal class RevealSuccessHandler(private val session: MIBSession<*>) : (AnyResponse<Any>) -> Unit {
    override fun invoke(it: AnyResponse<Any>) {
        session.closure(AnyResponse(Unit, null))
    }
}
