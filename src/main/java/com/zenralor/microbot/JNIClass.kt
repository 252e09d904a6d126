/*
 * Binds Kotlin to native functions in the hal-lib library. Every external function is an instance
 * member, so calling one requires constructing the class, and construction loads the library. Each
 * handler passes the event's result back to native code, along with a coreId and a Long
 * halCallback value.
 */
package com.zenralor.microbot

internal open class JNIClass  {
    init {
        // This runs on every construction, but the JVM loads a library only once per class loader,
        // so later calls do nothing.
        System.loadLibrary("hal-lib")
    }

        external fun invokeSystemTimer(halCallback:Long)
        external fun handleBleStartNotification(
            coreId: Int,
            halCallback: Long,
            uuid: String,
            characteristic: String,
            value: String
        )

        external fun handleDetectedBeacons(coreId: Int, halCallback: Long, result: String)

        external fun handleBleConnect(coreId:Int, halCallback: Long, peripheral: HalPeripheral)
        external fun handleBleWrite(coreId: Int, halCallback: Long, uuid: String, characteristic: String, isSuccess: Int)

        external fun handleHttpRequest(coreId: Int, halCallback: Long, body:String?,error:String?)

        external fun handleStartBleDisConnect(coreId: Int, halCallback: Long, peripheral: HalPeripheral)
        external fun handleScan(coreId: Int, halCallback: Long, peripheral: HalPeripheral)
    }
