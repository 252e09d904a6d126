/*
 * Holds one shared, nullable BeaconService reference, which stays null until something assigns it.
 */
package com.zenralor.microbot

internal object InternalProxy {
    var beaconService : BeaconService? = null
    }
