/*
 * Collects fixed lookup values in nested singleton objects: a table of BLE advertising types,
 * event name strings and storage keys.
 */
package com.zenralor.microbot

object MIBConstants {

    object BLEPacket {
        /**
         * Maps BLE advertising data type codes to field names, and get returns null for any code
         * not in the map. The key -0x01 is -1, the value that byte 0xFF takes when read as a
         * signed byte.
         */
        val DATA_RULE = hashMapOf(
            0x01 to "flags",
            0x08 to "shortLocalName",
            0x09 to "completeLocalName",
            0x16 to "service16BData",
            0x19 to "appearance",
            0x1a to "advertisingInterval",
            -0x01 to "manufacturer",
        )
    }

    /**
     * The event names are grouped by the gadget, hub and user prefixes of their constant names.
     */
    object CoreEvent {
        const val GADGET_PAIRING = "pairing"
        const val GADGET_UNPAIRED = "unpaired"
        const val GADGET_CONNECTED = "connected"
        const val GADGET_DISCONNECTED = "disconnected"

        const val HUB_GET_CONTEXT = "get_context"
        const val HUB_NETWORK_CONFIG = "network_config"

        const val USER_AUTHORIZED = "authorized"
        const val USER_UNAUTHORIZED = "unauthorized"
        const val USER_REQUIRED_AUTHORIZED = "required.authorize"
    }

    object PublishEvent {
        const val GADGET_PAIRED = "gadget.paired"
    }

    object Storage {
        // Storage key for local module stored local data of user
        const val user = "__user__"

        // Storage key for local module stored local data of hub
        const val localhub = "__local_hub__"
    }
}
