/*
 * Routes core events by their type string to MIBService's user, gadget or hub handler, passing
 * topic, model and extra through untouched; unknown types are only logged.
 */
package com.zenralor.microbot

import android.util.Log

class MIBEventListener: CoreNative.MIBEvent {

    override fun on(topic: String, type: String, modelString: String?, extra: String?) {
        Log.v("MiB Service", "Received core event, try handle. topic: $topic ,type: $type")
        // Matching uses the type value of each CoreNative.MIBEventType entry, so the strings must
        // agree exactly.
        when (type) {
            CoreNative.MIBEventType.USER.type -> {
                MIBService.handleUserEvent(topic, modelString, extra)
            }
            CoreNative.MIBEventType.GADGET.type -> {
                MIBService.handleGadgetEvent(topic, modelString, extra)
            }
            CoreNative.MIBEventType.HUB.type -> {
                MIBService.handleHubEvent(topic, modelString, extra)
            }
            else -> {
                Log.w("MiB Service", "Received callback event, but there is an unknwon type: $type ,topic: $topic")
            }
        }
    }
}
