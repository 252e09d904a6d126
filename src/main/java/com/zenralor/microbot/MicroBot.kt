/*
 * Single entry object that gathers the SDK's managers. The two event properties read and write
 * MIBReceiver's fields directly, so setting them here changes where events are delivered.
 */
package com.zenralor.microbot

import com.zenralor.microbot.BLE.BLEService

object MicroBot {

    private val ble = BLEService

    var auth = MIBAuth
    var gadgets: MIBGadgetManager = MIBGadgetManager
    var hubs: MIBHubManager = MIBHubManager
    var message: MIBMessage = MIBMessage
    var storage: MIBStorage = MIBStorage
    val users: MIBUserManager = MIBUserManager

    var receiveEvent: ReceiveEvent?
        get() = MIBReceiver.receiveEvent
        set(value) { MIBReceiver.receiveEvent = value }

    var extraReceiveEvent: ReceiveEvent?
        get() = MIBReceiver.extraReceiveEvent
        set(value) { MIBReceiver.extraReceiveEvent = value }

}
