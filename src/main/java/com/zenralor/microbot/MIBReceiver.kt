package com.zenralor.microbot

/**
 * Class for notifying 'MicroBot' events to any objects implements 'ReceiveEvent'.
 */
internal object MIBReceiver {
    /**
     * Two independent listener slots; each event goes to the primary first, then the extra one,
     * and a null slot is skipped.
     */
    var receiveEvent: ReceiveEvent? = null
    var extraReceiveEvent: ReceiveEvent? = null

    /**
     * Function for AUTH event for 'MicroBot'.
     * @param user sender which raised event
     * @param topic topic of AUTH event
     * @param data shipped data with AUTH event
     */
    fun authEvent(user: MIBUser, topic: String, data: Map<String, Any>? = null) {
        // An exception thrown by the primary listener stops the extra listener from being
        // notified.
        receiveEvent?.mibReceivedAuthEvent(user, topic, data)
        extraReceiveEvent?.mibReceivedAuthEvent(user, topic, data)
    }

    /**
     * Function for GADGET event for 'MicroBot'.
     * @param gadget sender which raised event
     * @param topic topic of GADGET event
     * @param data shipped data with GADGET event
     */
    fun gadgetEvent(gadget: MIBGadget, topic: String, data: Map<String, Any>) {
        receiveEvent?.mibReceivedGadgetEvent(gadget, topic, data)
        extraReceiveEvent?.mibReceivedGadgetEvent(gadget, topic, data)
    }

    /**
     * Function for HUB event for 'MicroBot'.
     * @param hub sender which raised event
     * @param topic topic of HUB event
     * @param data shipped data with HUB event
     */
    fun hubEvent(hub: MIBHub, topic: String, data: Map<String, Any>) {
        receiveEvent?.mibReceivedHubEvent(hub, topic, data)
        extraReceiveEvent?.mibReceivedHubEvent(hub, topic, data)
    }
}
