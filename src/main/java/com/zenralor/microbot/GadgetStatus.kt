/*
 * Pairs each gadget status with a fixed integer code, UNKNOWN being -1.
 */
package com.zenralor.microbot

enum class GadgetStatus(val value: Int) {
    UNKNOWN(-1),
    OFFLINE(0),
    ONLINE(1),
    UNAUTHORIZED(3),
}
