/*
 * Callbacks an app implements to receive auth, gadget and hub events, each with its topic and
 * extra data.
 */
package com.zenralor.microbot

interface ReceiveEvent {
    fun mibReceivedAuthEvent(user: MIBUser, topic: String, data: Map<String, Any>?)
    fun mibReceivedGadgetEvent(gadget: MIBGadget, topic: String, data: Map<String, Any>?)
    fun mibReceivedHubEvent(hub: MIBHub, topic: String, data: Map<String, Any>?)
}
