/*
 * Receives gadget, auth and AuthFtl events, each as a topic string plus a String-keyed data map.
 */
package com.zenralor.microbot

interface MIB {
     fun mibReceivedGadgetEvent(gadget: MIBGadget, topic: String, data: Map<String, *>)
     fun mibReceivedAuthEvent(user: MIBUser, topic: String, data: Map<String, *>)
     fun mibReceivedAuthFtlEvent(user: MIBUser, topic: String, data: Map<String, *>)
}
