/*
 * Bridges requests from a native core to Android services: HTTP, BLE scan, connect, write and
 * notify, one-shot timers, key-value storage and beacon ranging. Asynchronous calls take a core id
 * and a HAL callback pointer, capture both in a listener object, and pass the result back through
 * the matching handle* or invoke* method. BLE devices are turned into HalPeripheral values by
 * buildHalPeripheral, which parses advertisement bytes with parsingPacketData. Disconnect
 * reporting needs bleStartDisconnect to store its callback pair first; until then
 * handleDisconnectedBleDevice only logs.
 */
package com.zenralor.microbot

import android.bluetooth.BluetoothDevice
import android.util.Log
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.zenralor.microbot.BLE.BLEService
import com.zenralor.microbot.BLE.Peripheral
import java.util.Locale
import java.util.Timer
import kotlin.concurrent.timerTask

internal object MIBHal: JNIClass() {
    var scanRSSI = -55
    private const val TAG = "MIB HAL"

    /**
     * Pair of core id and HAL callback pointer set by bleStartDisconnect; each call replaces the
     * previous pair, so only the latest registration receives disconnect reports.
     */
    private var bleDisconnectedHalCallbackInfo: Pair<Int, Long>? = null

    // ble status changed hal callback info
    // pair<core id, hal callback pointer>
    private var bleStatusChangedCallbackInfo: Pair<Int, Long>? = null

    /**
     * Runs on first access to the object, so the BLE connection handler is installed only once
     * MIBHal is first used; both branches only log.
     */
    init {
        BLEService.connectionStateChangedHandler = object: BLEService.ConnectionStateChanged {
            override fun connected() {
                Log.w(TAG, "Ble status is online")
            }

            override fun disconnected() {
                Log.w(TAG, "Ble status is offline")
            }
        }
    }


    private fun httpRequest(coreId: Int, halCallbackPointer: Long,
                             url: String,
                             method: String,
                             source: String, token: String,
                             body: String) {
        Log.d(TAG,
            "Try http request, url: $url ,method: $method ,callback: $halCallbackPointer")
        // Each outcome calls handleHttpRequest once: the response with an empty error on success,
        // or an empty response with a message on failure.
        try {
            HTTPService.httpRequest(url, method, source, token, body,
                object: HTTPService.HTTPResponse {
                    override fun respond(response: String) {
                        Log.d(TAG,
                            "Received http response, " +
                                    "url: $url ,reponse: $response")
                        handleHttpRequest(coreId, halCallbackPointer, response, "")
                    }

                    override fun error(error: Error) {
                        Log.w(TAG,
                            "Failed to http request, core id: $coreId " +
                                    ",hall callback: $halCallbackPointer ,url: $url, " +
                                    "\nerror: ${error.localizedMessage}")
                        handleHttpRequest(coreId, halCallbackPointer, "", error.localizedMessage)
                    }

                })
        } catch (e: java.lang.Exception) {
            Log.w(TAG,
                "Failed to try http request by given arguments are empty, url: $url",
                e)
            handleHttpRequest(coreId, halCallbackPointer, "", "Unknwon Error")
        }
    }

    private fun bleWrite(coreId: Int, halCallbackPointer: Long,
                             uuid: String, service: String, characteristic: String,
                             data: ByteArray) {
        Log.v(TAG, "Try ble write, core id: $coreId ,hall callback: $halCallbackPointer ," +
                "uuid: $uuid, service: $service ,characteristic: $characteristic ,data: $data")
        // The result goes back as status 1 on success or 0 on failure, keyed by uuid and
        // characteristic; the service is not passed back.
        BLEService.write(
            uuid, service, characteristic, data,
            object: Peripheral.WriteCallback { // success callback
                override fun success() {
                    handleBleWrite(coreId, halCallbackPointer, uuid, characteristic, 1)
                }

                // error callback
                override fun error(reason: String, code: Int?) {
                    Log.w(TAG, "Failed to ble write, " +
                            "core id: $coreId, hal callback: $halCallbackPointer ," +
                            "uuid: $uuid ," +
                            "service: $service ,characteristic: $characteristic")
                    handleBleWrite(coreId, halCallbackPointer, uuid, characteristic,
                        0)
                }

            })
    }

    private fun bleWriteWithoutResponse(uuid: String, service: String, characteristic: String, data: ByteArray) {
        Log.v(TAG,
            "Try ble write without response, uuid: $uuid, " +
                    "service: $service ,characteristic: $characteristic ,data: $data")
        // No callback pointer is taken, so the core gets no confirmation of this write.
        BLEService.writeWithoutResponse(uuid, service, characteristic, data)
    }

    private fun bleStartNotification(coreId: Int,
                                      halCallbackPointer: Long,
                                      uuid: String,
                                      service: String, characteristic: String) {
        Log.v(TAG,
            "Try start ble noti, core id: $coreId " +
                    "uuid: $uuid ," +
                    "hal callback: $halCallbackPointer")
        BLEService.startNotification(
            uuid, service, characteristic,
            object: Peripheral.NotificationCallback{
                override fun notified(value: ByteArray) {
                    Log.v(TAG, "Notified ble noti: $value ," +
                            "uuid: $uuid ," +
                            "hal callback: $halCallbackPointer")
                    // Bytes become two lowercase hex digits each; %02x on a Byte formats it as
                    // unsigned 8 bits, so [0x0A, 0xFF] gives "0aff".
                    var hexString = ""
                    for (byte in value) {
                        val hexFormat = String.format("%02x", byte)
                        hexString += hexFormat
                    }
                    Log.v(TAG, "Received ble notification: $hexString")
                    handleBleStartNotification(coreId,
                        halCallbackPointer,
                        uuid,
                        characteristic,
                        hexString)
                }

                // Errors and removal are only logged or ignored; the core is not notified.
                override fun error(reason: String) {
                    Log.w(TAG, "Notified ble error, uuid: $uuid ,hal callbacK: $halCallbackPointer")
                }

                override fun removed() {

                }

            }
        )
    }

    private fun bleStartDisconnect(coreId: Int, halCallbackPointer: Long) {
        Log.v(TAG, "Try start ble disconnect, core id: $coreId, hal callback: $halCallbackPointer")
        // Only stores the callback pair; the report arrives later through
        // handleDisconnectedBleDevice.
        bleDisconnectedHalCallbackInfo = Pair(coreId, halCallbackPointer)
    }


    private fun bleScan(coreId: Int, halCallbackPointer: Long, uuid: String) {
        Log.v(TAG, "Try ble scan, core id: $coreId ," +
                "hal callback: $halCallbackPointer" +
                ",uuid: $uuid")
        // Each matching peripheral is reported separately; devices without a name or address give
        // null and are dropped with a warning.
        BLEService.startScan(listOf(uuid), object : BLEService.ScanResult {
            override fun found(peripheral: Peripheral) {
                val halPeripheral = buildHalPeripheral(peripheral.device,
                    peripheral.advertisingData)
                if (halPeripheral != null) {
                    Log.v(TAG, "Try to handle scan: $halPeripheral")
                    handleScan(coreId, halCallbackPointer, halPeripheral)
                } else {
                    Log.w(TAG, "Failed to handle scan result by peripheral is null")
                }
            }
        })
    }

    private fun setBleStatusChangedCallback(coreId: Int, halCallbackPointer: Long) {
        // Overwrites any earlier registration.
        bleStatusChangedCallbackInfo = Pair(coreId, halCallbackPointer)
        Log.v(TAG, "Registered ble status, " +
                "core id: $coreId ," +
                "hal callback: $halCallbackPointer")
    }


    private fun getSystemDevice(): HALDevice? {
        return MIBContext.localhub
    }

    private fun systemTimer(halCallbackPointer: Long, msec: Int) {
        Log.v(TAG, "Try start system timer, sec: $msec , hal callback: $halCallbackPointer")

        // one-shot timer firing after msec milliseconds; its thread ends once it has fired
        val timer = Timer()
        // The task runs on the timer's own thread, not on the caller's thread.
        timer.schedule(timerTask {
            invokeSystemTimer(halCallbackPointer)
            timer.cancel()
        }, msec.toLong())
    }

    private fun systemSleep(msec: Int) {
        Log.v(TAG, "Try start system sleep, msec: $msec ")
        // Blocks the calling thread for the full duration.
        Thread.sleep(msec.toLong())
    }

    private fun getProductKey(productName: String): String {
        // A missing key is returned as an empty string, never null.
        return MIBContext.getProductKey(productName) ?: ""
    }

    /**
     * Also reached from bleConnect's error path, so a failed connect is reported through the
     * disconnect callback pair rather than the connect callback.
     */
    internal fun handleDisconnectedBleDevice(device: BluetoothDevice?) {
        if (bleDisconnectedHalCallbackInfo != null && device != null) {
            val halPeripheral = buildHalPeripheral(device)
            if (halPeripheral != null) {
                handleStartBleDisConnect(
                    bleDisconnectedHalCallbackInfo!!.first,
                    bleDisconnectedHalCallbackInfo!!.second,
                    halPeripheral
                )
            } else {
                Log.w(TAG, "Failed to handle disconnect ble device by peripheral is null")
            }
        } else {
            Log.d("MIB Hal", "Failed to handle disconnected ble device, cannot found device")
        }
    }

    /**
     * Returns null unless the device has a non-blank address and a non-null name; with no
     * advertisement data only uuid, mac and name are set here.
     */
    internal fun buildHalPeripheral(device: BluetoothDevice, advertiseData: ByteArray? = null): HalPeripheral? {
        var halPeripheral: HalPeripheral? = null
        if (!device.address.isNullOrBlank() && device.name != null) {
            halPeripheral = HalPeripheral()
            halPeripheral.uuid = device.address
            // For example "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff"; the mac is later matched
            // against the manufacturer string.
            halPeripheral.mac = device.address.replace(":", "").lowercase(Locale.getDefault())
            halPeripheral.name = device.name

            if (halPeripheral.name.contains("DfuTarg")) {
                // Needs at least 13 bytes; bytes 5 through 12 (eight bytes) are reversed and
                // hex-encoded as the manufacturer string.
                advertiseData?.takeIf { it.size > 12 }?.let {
                    val filteredUUID = it.sliceArray(5..12).reversedArray()
                    val uuidString = Util.ByteConverter.toHexString(filteredUUID)
                    halPeripheral.manufacturer_str = uuidString ?: ""
                }

            } else {
                advertiseData?.let {
                    // Parsing happens only when byte 5 exists and is not 76; otherwise
                    // manufacturer and service are left unset.
                    if (it.size > 5 && it[5].toInt() != 76) {
                        val scanRecord = parsingPacketData(it)
                        if (halPeripheral.name == "mib-push") {
                            halPeripheral.manufacturer_str = "0000000000000000000050757368"
                        } else {
                            halPeripheral.manufacturer_str = scanRecord["manufacturer"] ?: ""
                            if (!halPeripheral.manufacturer_str.contains(halPeripheral.mac, true)
                                && halPeripheral.manufacturer_str.length > 16) {
                                halPeripheral.manufacturer_str = StringBuilder().append("00000000000000000000").append(halPeripheral.manufacturer_str.substring(16)).toString()
                            }
                            halPeripheral.service = scanRecord["service16BData"] ?: ""
                        }
                    }

                }
            }
        } else {
            Log.w(TAG, "Failed to create hal peripheral by " +
                    "no address(${device.address}) " +
                    "or no name(${device.name})")
        }

        return halPeripheral
    }

    /**
     * Walks length-prefixed segments: each starts with a length byte covering a type byte plus
     * data, and known types are stored under their DATA_RULE name.
     */
    private fun parsingPacketData(advertiseData: ByteArray): HashMap<String, String> {

        val len = advertiseData.size
        val scanData: HashMap<String, String> = hashMapOf()
        if (len > 0) {
            var index = 0
            while (index < len) {
                val segLen = advertiseData[index].toInt()
                // Stops on a zero or negative length (bytes of 0x80 or more read as negative) or
                // when the segment would reach past the array. For [2,0x01,0x06,
                // 3,0x03,0xAA,0xBB], index 0 reads type 0x01 with data [0x06], then index 3 reads
                // type 0x03 with data [0xAA,0xBB].
                if (segLen < 1 || index + segLen >= len) {
                    break
                } else {
                    val packetData = advertiseData.sliceArray((index + 1)..(index + segLen))
                    val segType = packetData[0]
                    val itemKey = MIBConstants.BLEPacket.DATA_RULE[segType.toInt()]
                    if (!itemKey.isNullOrEmpty()) {
                        if ("service16BData" == itemKey) {
                            // 16-bit service data is kept as one char per byte, taken from the
                            // signed byte value, instead of hex.
                            val result = packetData.sliceArray(1..(segLen-1))
                                .map { it.toInt().toChar() }
                                .joinToString("")
                            scanData[itemKey] = result
                        } else {
                            // Any other known type is stored as hex; a later segment of the same
                            // type overwrites an earlier one.
                            val itemValue = Util.ByteConverter.toHexString(packetData.sliceArray(1..(segLen-1))) ?: ""
                            scanData[itemKey] = itemValue
                        }

                    }
                    // Skips the segment's data plus its length byte to reach the next length byte.
                    index += segLen
                    index += 1
                }
            }
        }

        return scanData
    }


    private fun bleStopScan() {
        BLEService.stopScan()
    }

    private fun bleIsConnected(uuid: String): Boolean {
       return BLEService.isConnected(uuid)
    }

    private fun bleIsScanning(): Boolean {
        return BLEService.isScanning
    }



    private fun bleConnect(coreId: Int, halCallbackPointer: Long, uuid: String) {
        Log.v(TAG, "Try connect to ble: $uuid , core id: $coreId ,hal callback: $halCallbackPointer")
        BLEService.connect(uuid, object : Peripheral.ConnectCallback {
            override fun result(device: BluetoothDevice) {
                val halPeripheral = buildHalPeripheral(device)
                if (halPeripheral != null) {
                    try {
                        // Exceptions thrown while delivering the result are caught and logged, so
                        // they do not escape the BLE callback.
                        handleBleConnect(coreId, halCallbackPointer, halPeripheral)
                    } catch (e:Exception) {
                        Log.w("MIBHal", "Failed to handle ble connect.", e)
                    }
                } else {
                    Log.w(TAG, "Failed to handle ble connect by peripheral is null")
                }
            }

            override fun error(device: BluetoothDevice?, code: Int, reason: String) {
                Log.e(TAG, "Fail connect gadget: $reason")
                handleDisconnectedBleDevice(device)
            }
        })
    }

    private fun bleDisconnect(coreId: Int, uuid: String) {
        Log.v(TAG, "Try ble disconnect, core id: $coreId ,uuid: $uuid")
        BLEService.disconnect(uuid)
    }

    private fun bleStatusChanged(coreId: Int, halCallbackPointer: Long) {
        Log.v(TAG, "Try register ble status change event")


    }

    private fun setStorage(key: String, value: String) {
        MIBContext.setValue(key, value)
    }

    private fun getStorage(key: String): String? {
        // May return null when nothing is stored under the key.
        val ret = MIBContext.getValue(key)
        Log.v(TAG, "Get storage data for core, key: $key\nvalue: $ret")
        return ret
    }

    private fun clearStorage(prefix: String) {
        Log.v(TAG, "Try clear storage, prefix: $prefix")
        MIBContext.clearAll(prefix)
    }

    private fun registerRangingBeacons(
        coreId: Int,
        halCallbackPointer: Long,
        beaconsJsonString: String
    ) {
        Log.v(
            TAG,
            "Try register ranging beacon, " +
                    "core id: $coreId, " +
                    "beacons json string: $beaconsJsonString"
        )
        val gson = Gson()
        // Gson parses the array into maps, reading numbers as Double, so the interval goes through
        // toString and toFloat: 1000 becomes "1000.0" and then 1000.
        val jsonArray = gson.fromJson(
            beaconsJsonString,
            List::class.java,
        )

        // Only the first beacon entry is used; an empty array registers nothing, and no callback
        // ever fires.
        if (jsonArray.size > 0) {
            val jsonObj = jsonArray[0] as LinkedTreeMap<*, *>
            val interval = jsonObj["interval"].toString().toFloat().toInt()
            // Skipped entirely when beaconService is null; each ranging result string is passed to
            // handleDetectedBeacons.
            InternalProxy.beaconService?.registerRangingBeacons(
                jsonObj["uuid"].toString(),
                0,
                0,
                interval
            ) { resultString->
                handleDetectedBeacons(
                    coreId,
                    halCallbackPointer,
                    resultString
                )
            }
        }


    }

    /**
     * Reads two hex digits per byte: "0aff" gives [10, -1]. With an odd length the last char is
     * dropped, and a non-hex pair throws NumberFormatException.
     */
    fun hexStringToByteArray(s: String): ByteArray {
        val b = ByteArray(s.length / 2)
        for (i in b.indices) {
            val index = i * 2
            val v = s.substring(index, index + 2).toInt(16)
            b[i] = v.toByte()
        }
        return b
    }

    private fun getTimeUtc(): Int {
        return 0
    }
}
