/*
 * Runs one Bluetooth LE central on the BluetoothAdapter.startLeScan API and caches the devices it
 * finds as Peripheral objects in peripheralMap, keyed by MAC address. initialize must run first,
 * because it sets the lateinit adapter that scanning, isConnected and enabled read. Scan results
 * arrive in onLeScan, which stores or refreshes a Peripheral through storeDevice and passes it to
 * the ScanResult callback that findLowEnergyDevices saved. Reads, writes and notification requests
 * look the Peripheral up in that same map and hand the work to its queue methods, so a device must
 * have been seen by a scan before it can be used. Adapter power changes are passed on to
 * connectionStateChangedHandler.
 */
package com.zenralor.microbot.BLE

import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.zenralor.microbot.BLE.Peripheral.ConnectCallback
import com.zenralor.microbot.BLE.Peripheral.NotificationCallback
import com.zenralor.microbot.BLE.Peripheral.ReadCallback
import com.zenralor.microbot.BLE.Peripheral.WriteCallback
import com.zenralor.microbot.BLE.UUIDHelper.uuidFromString

import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * Only the lint check is silenced. The platform still requires callers to hold the Bluetooth scan
 * and connect permissions at runtime.
 */
@SuppressLint("MissingPermission")
internal object BLEService: Service(), BluetoothAdapter.LeScanCallback {

    /**
     * Connection state codes. The state field starts at -1, which is outside these values.
     */
    private object State {
        const val DISCONNECTED = 0
        const val CONNECTING = 1
        const val CONNECTED = 2
    }

    /**
     * 30 * 1000 = 30000 ms. The same value is both the automatic scan stop in startScan and the
     * give-up delay in connect.
     */
    private const val SCAN_MAX_TIME: Long = 30 * 1000
    lateinit var bleAdapter: BluetoothAdapter
    var bleManager: BluetoothManager? = null
    /**
     * Self reference for places where this would mean something else: the nested LocalBinder and
     * the anonymous ScanResult inside connect.
     */
    val that: BLEService = this

    var lastConnectedDeviceAddress = ""

    var bleGatt: BluetoothGatt? = null
    /**
     * Keyed by BluetoothDevice.address. Every uuid or deviceUUID parameter in this object is
     * looked up against these MAC strings.
     */
    private var peripheralMap: HashMap<String, Peripheral> = HashMap()
    private var scanning = false

    private var bleStateBroadcastReceiver: BroadcastReceiver? = null
    private var bleStateContext: Context? = null
    private val localBinder = LocalBinder()

    private val deviceConnectionState: HashMap<String, Boolean> = HashMap()

    @SuppressLint("StaticFieldLeak")
    val bleCallback = object: BluetoothGattCallback(){}


    /**
     * Bound clients reach this singleton through LocalBinder.getService.
     */
    override fun onBind(intent: Intent?): IBinder {
        return localBinder
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
    }


    fun initialize(activity: Context): Boolean{

        // Adapter power changes are forwarded to connectionStateChangedHandler. STATE_ON maps to
        // connected() and STATE_OFF to disconnected(). Other states, such as the turning on and
        // off transitions, are ignored. The receiver is registered once, on the application
        // context, so later calls neither add a second one nor hold the caller's context.
        if (bleStateContext !== activity.applicationContext) {
            bleStateContext = activity.applicationContext
            bleStateBroadcastReceiver = object: BroadcastReceiver() {
                override fun onReceive(p0: Context?, intent: Intent?) {
                    if (intent == null) return
                    if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                            BluetoothAdapter.STATE_OFF -> {
                                Log.d("BLE Service", "Bluetooth module state changed to OFF")
                                connectionStateChangedHandler?.disconnected()
                            }

                            BluetoothAdapter.STATE_ON -> {
                                Log.d("BLE Service", "Bluetooth module state changed to ON")
                                connectionStateChangedHandler?.connected()
                            }
                        }
                    }
                }
            }
            bleStateContext?.registerReceiver(bleStateBroadcastReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        }

        // Only the first call fetches the manager and adapter. Later calls return true.
        if (bleManager == null){
            bleManager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            // On hardware without Bluetooth the manager's adapter is null, and !! then throws.
            bleAdapter = bleManager?.adapter!!

            Log.d("BLE Service", "Initialized BLE Service")

            return true
        }

        Log.d("BLE Service", "Already initialized.")

        return true
    }

    /**
     * Reads the lateinit adapter, so it throws before initialize has run.
     */
    val enabled: Boolean
        get() = bleAdapter.isEnabled

    var state: Int = -1

    var connectionStateChangedHandler: ConnectionStateChanged? = null

    override fun onLeScan(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {
        val name = device.name

        // Devices without a name are dropped here, so they never enter peripheralMap and connect
        // cannot reach them.
        if (name.isNullOrEmpty()) {
            Log.v("BLE Service", "Received le scan, but cannot found device name: $device")
            return
        }

        // Because of the safe call, storeDevice is not evaluated when no scan callback is set, and
        // the device is then neither cached nor updated.
        scanResultCallback?.found(storeDevice(device, rssi, scanRecord))
    }

    /**
     * Declared as a nested class rather than an inner one, so it reaches the object through that.
     */
    class LocalBinder: Binder() {
        fun getService(): BLEService {
            return that
        }
    }

    /**
     * A cached peripheral is connected at once. Otherwise an unfiltered scan runs, and the first
     * advertisement whose address equals deviceUUID stops the scan and starts the connection.
     */
    fun connect(deviceUUID: String, callback: ConnectCallback) {
        val findPeripheral = findPeripheral(deviceUUID)
        if (findPeripheral != null) {
            findPeripheral.connect(this, callback)
            return
        } else {
            Log.w("BLE Service", "Failed to ble connect to device, cannot found device by" +
                    "given uuid($deviceUUID)")
        }

        // Read by the delayed check after SCAN_MAX_TIME. If startScan returns early because a scan
        // is already running, this callback is never installed, and the error with code 3 fires
        // after 30000 ms.
        var found = false
        startScan(emptyList(), object : ScanResult {
            override fun found(peripheral: Peripheral) {
                if (peripheral.device.address == deviceUUID) {
                    found = true
                    stopScan()
                    peripheral.connect(that, callback)
                }
            }
        })
        // The error is reported only when the scan has ended without finding the device.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!found) callback.error(null, 3, "Cannot found device by given uuid")
        }, SCAN_MAX_TIME)
    }

    /**
     * An unknown address changes nothing and only logs.
     */
    fun disconnect(uuid: String) {
        peripheralMap[uuid]?.disconnect()

        Log.d("BLE Service", "Disconnect BLE MicroBot: $uuid")
    }

    fun close() {
        Log.d("BLE Service", "Closed BLE Service")
    }

    /**
     * The request is queued only for a cached, connected peripheral. Every other case reports
     * through callback.error, and nothing is queued.
     */
    fun read(uuid: String, serviceUUID: String, characteristicUUID: String, callback: ReadCallback) {
        val peripheral: Peripheral? = peripheralMap[uuid]

        if (peripheral != null) {
            if (peripheral.isConnected()){
                peripheral.queueRead(callback, uuidFromString(serviceUUID), uuidFromString(characteristicUUID))
            } else {
                callback.error("Failed to read by device is not connected, uuid: $uuid")
            }
        } else {
            callback.error("Failed to read by cannot found by given uuid: $uuid")
        }
    }

    fun write(uuid: String, serviceUUID: String, characteristicUUID: String, message: ByteArray, callback: WriteCallback) {
        write(uuid, serviceUUID, characteristicUUID, message, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
            callback)
    }

    /**
     * The callback does nothing, so errors, including an unknown or disconnected device, are
     * discarded silently.
     */
    fun writeWithoutResponse(uuid: String, serviceUUID: String, characteristicUUID: String, message: ByteArray) {
        write(uuid, serviceUUID, characteristicUUID, message, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
            object: WriteCallback {
                override fun success() {}
                override fun error(reason: String, code: Int?) {}
            })
    }

    fun startNotification(deviceUUID: String, serviceUUID: String, characteristicUUID: String, callback: NotificationCallback) {
        registerNotifyCallback(deviceUUID, serviceUUID, characteristicUUID, callback)
    }

    /**
     * A new no-op callback is passed, so any result that queueRemoveNotifyCallback reports back
     * through it is dropped.
     */
    fun stopNotification(deviceUUID: String, serviceUUID: String, characteristicUUID: String) {
        removeNotifyCallback(deviceUUID, serviceUUID, characteristicUUID,
            object: NotificationCallback {
                override fun notified(value: ByteArray) {}
                override fun removed() {}
                override fun error(reason: String) {}
            })
    }

    /**
     * An empty id and an id missing from the cache both return false without touching the
     * adapter's bonded list.
     */
    fun isConnected(deviceUUID: String): Boolean {
        if (deviceUUID.isEmpty().not()){
            val device = peripheralMap[deviceUUID]
            if (device == null) {
                Log.w("BLE Service", "Failed to check MicroBot $deviceUUID is connected. cannot found by" +
                        " given uuid.")

                return false
            }

            Log.d("BLEService", "Bonded devices ${bleAdapter.bondedDevices}")
            // A bonded device counts as connected only with a live GATT link, as any other does.
            // singleOrNull gives null when more than one bonded entry matches, and the code then
            // falls back to the peripheral's own state.
            val bondedDevice = bleAdapter.bondedDevices.singleOrNull { it.address == device.device.address }
            var isConnected = bondedDevice != null && device.isConnected()

            // When the bonded check fails, the peripheral's own state decides. A linked device
            // that is not bonded therefore still reports true, and either path ends on
            // device.isConnected().
            if (!isConnected){
                isConnected = device.isConnected()
            }

            Log.v("BLE Service", "MicroBot ${device.device.name} - ${device.device.address} is connected: $isConnected")
            return isConnected
        }

        Log.w("BLE Service", "Failed to check MicroBot, given device uuid is empty.")
        return false
    }

    /**
     * Set only by findLowEnergyDevices. It is not cleared by stopScan, and the next scan replaces
     * it.
     */
    private var scanResultCallback: ScanResult? =null

    /**
     * Blank entries in serviceUUIDList are skipped, and the rest go through uuidFromString. A call
     * made while scanning returns at once, so the earlier caller's callback keeps receiving
     * results and the new callback is never called.
     */
    fun startScan(serviceUUIDList: List<String> = emptyList(),
                  callback: ScanResult) {
        Log.v("BLE Service", "Start scan MicroBots for $serviceUUIDList")

        if (scanning) {
            Log.d("BLE Service", "Ignored start scan by already scanning.")
            return
        }

        val serviceUUIDArray = ArrayList<UUID>()
        serviceUUIDList.forEach {
            if (it.isNotBlank()) serviceUUIDArray.add(uuidFromString(it))
        }

        clearScanOptions()
        // stopScan resets scanning to false and cancels any old timer. It must therefore run
        // before scanning is set to true, or it would clear the flag just set.
        stopScan()
        scanning = true

        // scanSeconds 0 means findLowEnergyDevices posts no stop of its own, so the Timer below is
        // the only limit. stopScan then runs on the Timer's background thread after 30000 ms.
        findLowEnergyDevices(serviceUUIDArray.toTypedArray(), 0, callback)
        try {
            scanTimer = Timer()
            scanTimer?.schedule(object: TimerTask() {
                override fun run() {
                    stopScan()
                }
            }, SCAN_MAX_TIME)
        } catch (e: Throwable) {
            Log.w("BLE Service", "Failed to create stop timer for start scan.")
        }
    }

    private fun clearScanOptions() {

    }

    /**
     * Can be called when no scan is running. It clears the flag and the timer first, then asks the
     * adapter to stop.
     */
    fun stopScan() {
        Log.d("BLE Service", "Stopping scan")
        scanning = false
        try {
            scanTimer?.cancel()
        } catch (error: Error) {
            Log.w("BLE Service", "Failed to cancel scan timer.", error)
        }
        // A cancelled java.util.Timer cannot schedule again, so startScan creates a fresh one each
        // time.
        scanTimer = null

        try {
            bleAdapter.stopLeScan(this)
        } catch (e: Error) {
            Log.w("BLE Service", "Failed to stop ble scan", e)
        }
    }

    /**
     * Returns a copy, so callers may change it without touching the cache.
     */
    val discoveredList: ArrayList<Peripheral>
        get() = ArrayList(peripheralMap.values)

    fun findPeripheral(uuid: String): Peripheral? {
        return getPeripheral(uuid)
    }

    /**
     * Returns the live cache map itself. Changes made through it alter what read, write and
     * connect can find.
     */
    val allPeripherals: HashMap<String, Peripheral>
        get() = peripheralMap

    fun hasPeripheral(uuid: String): Boolean {
        return peripheralMap.containsKey(uuid)
    }

    val isScanning: Boolean
        get() = scanning

    /**
     * Needs at least 6 bytes and ignores any beyond index 5. The bytes are written in reverse
     * order as lowercase hex, so [0x01,0x02,0x03,0x04,0x05,0xAB] gives "ab:05:04:03:02:01".
     */
    fun toMacAddress(macByteArray: ByteArray): String {
        val mac: MutableList<String> = mutableListOf()
        for (s in 5 downTo 0) {
            mac.add(String.format("%02x", macByteArray[s]))
        }

        return mac.joinToString(":")
    }



    private var scanTimer: Timer? = null

    fun centralManagerDidUpdateState(central: Any) {}

    fun checkState() {}

    fun checkStateInOneSecond() {}

    fun centralManager(central: Any, didDiscover: Any, advertisementData: Any, rssi: Int) {}

    fun stateString(): String {
        return ""
    }

    fun getPeripheral(uuid: String): Peripheral? {
        return peripheralMap[uuid]
    }

    fun peripheral(peripheral: Any, didDiscoverCharacteristicsFor: Any, error: Any) {}

    fun peripheral(peripheral: Any, error: Any) {}

    fun centralManager(central: Any, didFailToConnect: Any) {}

    fun centralManager(central: Any, didDisconnectPeripheral: Any, error: Any) {}

    /**
     * writeType is either WRITE_TYPE_DEFAULT or WRITE_TYPE_NO_RESPONSE, chosen by the public write
     * and writeWithoutResponse. It follows the same lookup and connection checks as read.
     */
    private fun write(uuid: String, serviceUUID: String, characteristicUUID: String,
                      message: ByteArray, writeType: Int, callback: WriteCallback) {
        Log.w("BLE Service", "Try add ble write queue, uuid: $uuid\n" +
                "service uuid: $serviceUUID\n" +
                "characteristic: $characteristicUUID\n" +
                "message: $message\n" +
                "write type: $writeType")

        val peripheral: Peripheral? = getPeripheral(uuid)

        if (peripheral != null) {
            if (peripheral.isConnected()) {
                peripheral.queueWrite(callback, uuidFromString(serviceUUID), uuidFromString(characteristicUUID), message, writeType)
            } else {
                callback.error("Failed to write by device is not connected, uuid: $uuid", null)
            }
        } else {
            callback.error("Failed to write by cannot found by given uuid: $uuid", null)
        }

    }

    private fun findLowEnergyDevices(uuidList: Array<UUID> = emptyArray(),
                                     scanSeconds: Int = 0,
                                     callback: ScanResult) {
        Log.d("BLE Service", "Try find BLE devices, uuids: $uuidList ,scan time: $scanSeconds")

        // Returning here starts no scan and leaves the previous scanResultCallback in place.
        if (bleAdapter.isDiscovering) {
            Log.w("BLE Service", "Already scanning devices. ignored new request")
            return
        }

        // Prunes the cache before a new scan. Peripherals that are connecting or connected stay,
        // and the rest are removed through the iterator to avoid concurrent modification. Example:
        // with A connecting, B connected and C idle, only C is removed.
        try {
            val iterator = peripheralMap.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                if (entry.value.isConnecting()) {
                    Log.d("BLE Service", "Not removing connecting device: ${entry.value}")
                    continue
                }
                if (!entry.value.isConnected()) {
                    iterator.remove()
                }
            }
        } catch (e: Exception) {
            Log.w("BLE Service", "Failed to remove not connected device in cache.")
        }

        Log.d("BLE Service", "Brush-up peripheral cache, now ${peripheralMap.size} " +
                "devices is connecting.")

        scanResultCallback = callback
        // With a service list, the platform reports only devices that advertise those services. An
        // empty list scans for all devices.
        if (uuidList.isNotEmpty()){
            bleAdapter.startLeScan(uuidList, this)
        } else {
            bleAdapter.startLeScan(this)
        }
        // Only a positive scanSeconds adds its own stop. startScan always passes 0.
        if (scanSeconds > 0){
            Handler().postDelayed({ stopScan() }, (scanSeconds * 1000).toLong())
        }
    }

    /**
     * Unlike read and write, no connection check is made here. The request is queued for any
     * cached peripheral.
     */
    private fun registerNotifyCallback(deviceUUID: String, serviceUUID: String, characteristicUUID: String,
                                       callback: NotificationCallback) {
        val device: Peripheral? = peripheralMap[deviceUUID]

        if (device != null) {
            device.queueRegisterNotifyCallback(callback, uuidFromString(serviceUUID), uuidFromString(characteristicUUID))
            Log.d("Firmware update-BLESS", "Registered notification callback for $deviceUUID" +
                    "\nservice: $serviceUUID" +
                    "\ncharacteristic: $characteristicUUID")
            Log.d("BLE Service", "Registered notification callback for $deviceUUID" +
                    "\nservice: $serviceUUID" +
                    "\ncharacteristic: $characteristicUUID")
        } else {
            callback.error("Failed to register notify callback by cannot found peripheral by given uuid: $deviceUUID")
        }

    }

    private fun removeNotifyCallback(deviceUUID: String, serviceUUID: String, characteristicUUID: String,
                                     callback: NotificationCallback) {

        val device: Peripheral? = peripheralMap[deviceUUID]

        if (device != null){
            device.queueRemoveNotifyCallback(callback, uuidFromString(serviceUUID), uuidFromString(characteristicUUID))
        } else {
            callback.error("Failed to remove notify by cannot found peripheral by given uuid: $deviceUUID")
        }
    }

    fun compare(uuid1: Any, uuid2: Any): Boolean {
        return true
    }

    fun key(vararg idList: String): String {
        return ""
    }

    fun keyForPeripheral(peripheral: Any, characteristic: Any) {}

    fun peripheralDidUpdateRSSI(peripheral: Any, error: Any) {}

    fun serializableAdvertisementData(advertisementData: Any) {}

    fun findService(uuid: Any, peripheral: Any) {}

    fun findCharacteristic(uuid: Any, service: Any) {}

    fun getData(uuid: String, serviceUUID: String, characteristicUUID: String, prop: Any) {}

    fun getLastAdvertisementData(uuid: String) {}

    /**
     * The first sighting of an address creates and caches a Peripheral. Later sightings update
     * RSSI and the scan record on that same object, so anyone already holding it sees the new
     * values.
     */
    private fun storeDevice(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray): Peripheral {
        var peripheral = peripheralMap[device.address]
        if (peripheral == null) {
            peripheral = Peripheral(device, rssi, scanRecord)
            peripheralMap[device.address] = peripheral
            Log.v("BLE Service", "Added new BLE device: $peripheral")
        } else {
            peripheral.update(rssi, scanRecord)
        }

        return peripheral
    }

    /**
     * Reports adapter power changes from the receiver in initialize, not the links to individual
     * devices.
     */
    interface ConnectionStateChanged {
        fun connected()
        fun disconnected()
    }

    /**
     * Called once for each named advertisement that is received, so the same peripheral may be
     * reported many times during one scan.
     */
    interface ScanResult {
        fun found(peripheral: Peripheral)
    }
}
