/*
 * Completion that resolves a session with Unit, whatever the reply held, error included.
 */
package com.zenralor.microbot

class SyncTimeClosure(private val session: MIBSession<*>): (AnyResponse<Any>)->Unit {
    override fun invoke(it: AnyResponse<Any>) {
        session.closure(AnyResponse(Unit, null))
    }
}
