package com.zenralor.microbot.BLE

import java.util.UUID

/**
 * Turns the UUID text the callers use into a UUID: a 16-bit short form such as "1831" is placed in
 * the Bluetooth base UUID, a full UUID is parsed as it is.
 */
object UUIDHelper {
    private const val BASE_UUID_FORMAT = "0000%s-0000-1000-8000-00805f9b34fb"

    fun uuidFromString(uuid: String): UUID {
        // Only 4-character text counts as short form, e.g. "2902" →
        // 00002902-0000-1000-8000-00805f9b34fb.
        val text = if (uuid.length == 4) String.format(BASE_UUID_FORMAT, uuid) else uuid
        return UUID.fromString(text)
    }
}
