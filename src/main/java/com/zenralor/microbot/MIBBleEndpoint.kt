/*
 * Groups the default string command names for BLE endpoints; the constructor can override each
 * one.
 */
package com.zenralor.microbot

data class MIBBleEndpoint(
    val configure: String = "configure",
    val authorize: String = "authorize",
    val scanWifi: String = "scan_wifi",
    val disconnectWifi: String = "disconnect_wifi",
    val reveal: String = "reveal"
)
