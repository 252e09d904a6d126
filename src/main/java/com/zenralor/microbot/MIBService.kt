/*
 * Exposes the SDK's operations on hubs, gadgets, users, storage and messages as one object on top
 * of the native core base class, plus a direct BLE path for legacy gadgets. Most public calls
 * follow the same steps. They create an MIBSession, register its closure under a new integer id,
 * and pass that id to a core method. A private handle method later looks the id up, wraps the
 * outcome in an AnyResponse and feeds the closure. Endpoint calls add one more step: an inner
 * session for the raw reply is passed to a response handler together with the caller's session.
 * render must run first, because it sets up context, BLE and the core and then raises initCore,
 * which message handling checks.
 */
package com.zenralor.microbot

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.zenralor.microbot.BLE.BLEService
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

object MIBService : CoreNative() {

    private val TAG = "MiB Service"
    /**
     * Service and characteristic identifiers for legacy gadget BLE traffic; the pairing and LED
     * writes in this object all go to LEGACY_SERVICE_UUID.
     */
    internal val LEGACY_SERVICE_UUID = "1831"
    private val LEGACY_PAIR_CHARACTERISTIC_UUID = "2A90"
    private val LEGACY_LED_CHARACTERISTIC_UUID = "2A14"
    internal val LEGACY_CONNECT_CHARACTERISTIC_UUID = "2A98"

    /**
     * Only render sets this, and nothing here resets it; it is read through isRendered.
     */
    private var rendered = false
    val isRendered
        get() = rendered
    private fun setRendered(rendered: Boolean) {
        this.rendered = rendered
    }
    /**
     * Raised as the last step of render; didReceiveMessage does nothing but log until it is true.
     */
    var initCore = false

    /**
     * LED colors used during legacy pairing; each value is a key of colorName, and
     * pairLegacyGadget shuffles the list for every pairing.
     */
    private val COLORS = listOf(3, 5, 6)
    /**
     * Maps a pairing color index from a gadget event to the name handed to receivers;
     * handleGadgetEvent falls back to "unknown" for any other index.
     */
    internal val colorName = mapOf(
        3 to "yellow",
        6 to "cyan",
        5 to "magenta"
    )

    private var pairingGadget: MIBGadget? = null
    /**
     * The legacy gadget whose pairing LED sequence is active; pairLegacyGadget sets it and
     * cancelLegacyPairing clears it to null.
     */
    internal var upgradingLegacyGadget: MIBGadget? = null

    /**
     * One shared Gson instance for request kwargs and event payloads in this object.
     */
    private val gson = Gson()

    /**
     * Startup order matters here: the core is initialized before its network and lifecycle state
     * are set and before the event listener is registered, and initCore is raised last.
     * MicroBotService.onCreate calls this.
     */
    fun render(context: Context) {

        setRendered(true)

        MIBContext.initialize(context)
        BLEService.initialize(context)

        initMib()
        changeNetworkStatus(NetworkStatus.ONLINE.type)
        notifyForeground()
        registerCallbacks()
        initCore = true

        Log.v(TAG, "Initialized core version: ${getCoreVersion()}" )
    }

    /**
     * Unlike render, this sets nothing up and only re-reports the ONLINE status to the core.
     */
    fun initialize() {
        changeNetworkStatus(NetworkStatus.ONLINE.type)
    }

/*
 * # Scan
 */
    fun scanHub(): MIBSession<MIBHub> {

        // Stop scan before call scanHub.
        BLEService.stopScan()

        // Make call session
        val struct = MIBSession<MIBHub>()

        // Make callback
        val callbackIDX = createCallbackIdx(struct.closure, keep = true)

        // The callback was registered with keep = true, so it stays in callbackDic and every hub
        // the scan reports reaches this same session. With Bluetooth off, no scan starts and the
        // session is resolved at once with a bleOff error.
        if (BLEService.enabled) {
            Log.v(TAG, "Try scan for hubs, id: $callbackIDX")
            this.scan("hub", callbackIDX)
        } else {
            Log.w(TAG, "Disable device Bluetooth")
            struct.closure(AnyResponse(null, Error("bleOff")))
        }

        return struct
    }

    fun scanGadget(): MIBSession<MIBGadget> {

        // Same flow as scanHub: any running scan is stopped first, the kept callback receives each
        // gadget found, and a disabled adapter yields an immediate bleOff error.
        BLEService.stopScan()

        // Make call session
        val struct = MIBSession<MIBGadget>()

        // Make callback
        val callbackIDX = createCallbackIdx(struct.closure, keep = true)

        if (BLEService.enabled) {
            Log.v(TAG, "Try scan for gadgets, id: $callbackIDX")
            this.scan("gadget", callbackIDX)
        } else {
            Log.w(TAG, "Disable device Bluetooth")
            struct.closure(AnyResponse(null, Error("bleOff")))
        }

        return struct
    }

/*
 * # Hub
 */
    fun getCurrentHub(): MIBHub? {

        // Synchronous, unlike most calls here: it reads the core's current hub directly and
        // converts it, with no session or callback id.
        return Util.ModelConverter.toHub(super.getThisHub())
    }

    fun connect(hub: MIBHub): MIBSession<Unit> {

        val struct = MIBSession<Unit>()

        // The connect handlers pass no data, so this session only ever receives null or an error.
        val callbackIDX = createCallbackIdx(struct.closure)

        super.connectHub(hub, callbackIDX)

        return struct
    }

    fun disconnect(hub: MIBHub): MIBSession<Void> {

        val struct = MIBSession<Void>()

        // The session is resolved right after the core call with no data and no error, whatever
        // the disconnect's outcome; no callback id is used.
        super.disconnectHub(hub)
        struct.closure(AnyResponse(null, null))

        return struct
    }

    fun scanWifi(hub: MIBHub): MIBSession<ArrayList<Map<String, Any>>> {

        val userid = MIBContext.getValue("_mib_lc_usr_id_")

        // Make call session
        val struct = MIBSession<ArrayList<Map<String, Any>>>()

        // Hub wifi requests go over BLE: the endpoint is addressed by the hub's uuid and carries
        // the user id as its only kwarg, e.g. {"user_id":"u1"}.
        val endpoint = BleEndpoint()
        endpoint.uuid = hub.uuid
        endpoint.name = MIBBleEndpoint().scanWifi

        val params = hashMapOf("user_id" to userid)

        val paramsJsonString = this.gson.toJson(params)
        endpoint.kwargs = paramsJsonString

        // callBleEndpoint returns an inner session for the raw reply; ScanWifiResponseHandler is
        // given that reply together with this session.
        this.callBleEndpoint(endpoint).done(ScanWifiResponseHandler(struct))

        return struct
    }

    fun configure(hub: MIBHub, ssid: String, passwd: String, ip: String, gateway: String, submask: String, dns: ArrayList<String>): MIBSession<Unit> {

        val userid = MIBContext.getValue("_mib_lc_usr_id_")

        // Make call session
        val struct = MIBSession<Unit>()

        val endpoint = BleEndpoint()
        endpoint.uuid = hub.uuid
        endpoint.name = MIBBleEndpoint().configure

        // All settings travel as one kwargs object, and dns is serialized as a JSON array, e.g.
        // {"ssid":"s","dns":["a","b"],...}; the key order comes from the HashMap and is not fixed.
        val params = hashMapOf("ssid" to ssid, "passwd" to passwd, "ip" to ip, "gateway" to gateway, "submask" to submask, "dns" to dns, "user_id" to userid)
        
        val paramsJsonString = this.gson.toJson(params)
        endpoint.kwargs = paramsJsonString

        this.callBleEndpoint(endpoint).done(ConfigureResponseHandler(struct))

        return struct
    }

    /**
     * Same BLE request shape as scanWifi, with only user_id as kwargs; the reply goes through
     * DisconnectWifiResponseHandler.
     */
    fun disconnectWifi(hub: MIBHub): MIBSession<Void> {
        val userid = MIBContext.getValue("_mib_lc_usr_id_")

        // Make call session
        val struct = MIBSession<Void>()

        val endpoint = BleEndpoint()
        endpoint.uuid = hub.uuid
        endpoint.name = MIBBleEndpoint().disconnectWifi

        val params = hashMapOf("user_id" to userid)

        val paramsJsonString = this.gson.toJson(params)
        endpoint.kwargs = paramsJsonString

        this.callBleEndpoint(endpoint).done(DisconnectWifiResponseHandler(struct))

        return struct
    }

/*
 * # Gadget
 */
    internal fun addConnectInterval() {
        // Removing first means that a repeated call replaces the running timer instead of stacking
        // a second one.
        removeConnectInterval()
        if (connectTimer == null) {

            // Clamp to the last index of the eight-entry scanIntervalList, so any higher index
            // reuses the longest period.
            if (intervalIndex > 7) {
                intervalIndex = 7
            }

            // Seconds to milliseconds: an intervalIndex of 4 gives 10 * 1000 = 10000 ms.
            val interval: Long = scanIntervalList[intervalIndex] * 1000
            val timer = Timer()
            // The same interval is both the first delay and the period, so the first run of
            // AddConnectIntervalTask comes one full interval after start, not at once.
            timer.scheduleAtFixedRate(AddConnectIntervalTask(), interval, interval)
            connectTimer = timer
        }
    }

    /**
     * Cancelling stops all future runs of the task; clearing the field lets addConnectInterval
     * start a new timer. With no timer, this only sets the field to null.
     */
    internal fun removeConnectInterval() {
        connectTimer?.cancel()
        connectTimer = null
    }

    public fun connectGadget(gadget: MIBGadget): MIBSession<Int> {

        val struct = MIBSession<Int>()

        // The core reports the connection result as an Int under this id.
        val callbackIDX = createCallbackIdx(struct.closure)
        Log.v(TAG, "Try to connect gadget, id: $callbackIDX, gadget: $gadget")
        super.connectGadget(gadget, callbackIDX)

        return struct
    }

    fun unpair(mibGadget: MIBGadget): MIBSession<Unit> {

        val struct = MIBSession<Unit>()

        val callbackIDX = createCallbackIdx(struct.closure)

        Log.v(TAG, "Try gadget unpair, id: $callbackIDX")

        super.unpairGadget(mibGadget, callbackIDX)

        return struct
    }

    /**
     * Legacy gadgets bypass the core: they are connected over BLE and continue through
     * PairGadgetHandler. Other gadgets are paired by the core with the OTP secret and the callback
     * id.
     */
    fun pair(gadget: MIBGadget, otpSecret: String): MIBSession<Map<String, Any>> {

        Log.v(TAG, "Try pair gadget, uuid: ${gadget.uuid}")

        val struct = MIBSession<Map<String, Any>>()

        val callbackIDX = createCallbackIdx(struct.closure)

        // Scanning is stopped before pairing on either path.
        BLEService.stopScan()

        if (!gadget.isLegacy) {

            super.pairGadget(gadget, otpSecret, callbackIDX)

        } else {
            this.connectLegacyGadget(gadget, PairGadgetHandler)
        }

        return struct
    }

    fun cancelPairing(gadget: MIBGadget): MIBSession<Unit> {

        val struct = MIBSession<Unit>()

        createCallbackIdx(struct.closure)

        // Non-legacy pairing is cancelled in the core; legacy pairing is cancelled by clearing
        // upgradingLegacyGadget.
        if (!gadget.isLegacy) {

            super.cancelPairingGadget()

        } else {
            this.cancelLegacyPairing()
        }

        return struct
    }

    fun getInfo(mibGadget: MIBGadget): MIBSession<Array<Any>> {

        val struct = MIBSession<Array<Any>>()

        val kwargs = HashMap<String, Any>()

        // getInfo, getBattery, reveal and syncTime share one shape: a common endpoint call with
        // empty kwargs whose raw reply is passed, along with this session, to a type-specific
        // handler.
        val goal = this.callGadgetCommonEndpoint(mibGadget, MIBCommonEndpoint().getInfo, kwargs)

        goal.done(GetInfoResponseHandler(struct))

        return struct
    }

    fun getBattery(mibGadget: MIBGadget): MIBSession<Int> {

        val struct = MIBSession<Int>()

        val kwargs = HashMap<String, Any>()

        val goal = this.callGadgetCommonEndpoint(mibGadget, MIBCommonEndpoint().getBatt, kwargs)

        goal.done(GetBatteryResponseHandler(struct))

        return struct
    }

    fun reveal(mibGadget: MIBGadget): MIBSession<Unit> {

        val struct = MIBSession<Unit>()

        val kwargs = HashMap<String, Any>()

        val goal = this.callGadgetCommonEndpoint(mibGadget, MIBCommonEndpoint().reveal, kwargs)

        goal.done(RevealSuccessHandler(struct))

        return struct
    }

    fun syncTime(gadget: MIBGadget): MIBSession<Unit> {

        val struct = MIBSession<Unit>()

        val goal = this.callGadgetCommonEndpoint(gadget, MIBCommonEndpoint().syncTime, HashMap<String, Any>())

        // SyncTimeClosure ignores both the reply's data and its error and resolves this session
        // with Unit.
        goal.done(SyncTimeClosure(struct))

        return struct
    }

    /**
     * Returns its own inner session. Callers attach a handler with done, and MIBSession delivers
     * the reply whether it arrives before or after done is called.
     */
    private fun callBleEndpoint(endpoint: BleEndpoint): MIBSession<Any> {

        val struct = MIBSession<Any>()

        val callbackIDX = createCallbackIdx(struct.closure)

        // Use the stored uuid for this endpoint when one exists
        val uuid = MIBContext.getValue(endpoint.uuid)
        // A blank or missing stored value leaves the hub's own uuid in place.
        if (!uuid.isNullOrBlank()) {
            endpoint.uuid = uuid
        }

        Log.v(TAG, "Try call ble endpoint, $endpoint, id: $callbackIDX")

        super.callBleEndpoint(endpoint, callbackIDX)

        return struct
    }

    /**
     * Same id-based flow as callBleEndpoint, but for core endpoints and without the uuid lookup.
     */
    private fun callEndpoint(endpoint: Endpoint): MIBSession<Any> {

        val struct = MIBSession<Any>()

        val callbackIDX = createCallbackIdx(struct.closure)

        Log.v(TAG, "Try call endpoint, $endpoint, id: $callbackIDX")

        super.callEndpoint(endpoint, callbackIDX)

        return struct
    }

    private fun callGadgetCommonEndpoint(gadget: MIBGadget, name: String, kwargs: HashMap<String, Any> = HashMap<String, Any>()
    ): MIBSession<Any> {

        // version is put in first and the caller's entries are copied over it, so a caller key
        // named version wins. For example, sdkVersion v and {"a":1} give {"version":v,"a":1}.
        val params = hashMapOf<String, Any>("version" to gadget.sdkVersion)
        for (item in kwargs) {
            params.put(item.key, item.value)
        }

        val endpoint = Endpoint()
        endpoint.targetId = gadget.id
        endpoint.name = name
        val paramsJsonString = gson.toJson(params)
        endpoint.kwargs = paramsJsonString
        // Common endpoints are always sent with otp 0, unlike callGadgetEndpoint, which takes otp
        // from its caller.
        endpoint.otp = 0

        Log.v(TAG, "Try call gadget common endpoint($endpoint)")

        return this.callEndpoint(endpoint)
    }

    fun getGadgets(): MIBSession<Array<MIBGadget>> {

        val struct = MIBSession<Array<MIBGadget>>()

        val callbackIDX = createCallbackIdx(struct.closure)

        Log.v(TAG, "Try get gadgets, id: ${callbackIDX}")
        // checkDisconnect also goes through this call to fetch the gadget list.
        super.getGadgets(callbackIDX)

        return struct
    }

    fun authorizeHub(hub: MIBHub): MIBSession<Void> {

        val struct = MIBSession<Void>()

        val callbackIDX = createCallbackIdx(struct.closure)

        Log.v(TAG, "Try authorize hub model, hubId: ${hub}.id, id: $callbackIDX")
        super.authorizeHub(hub, callbackIDX)

        return struct
    }

    fun setValue(key: String, value: Any, productName: String): MIBSession<Unit> {

        val struct = MIBSession<Unit>()

        val callbackIDX = createCallbackIdx(struct.closure)

        // The value is serialized with Gson before storage, so a String x is stored as the JSON
        // string "x" with quotes, and a map is stored as a JSON object.
        Log.v(TAG, "Try storage set value, key: $key, value: ${value}, product name: ${productName}, id: ${callbackIDX}")

        var model: String? = null
        // If Gson throws, model stays null, and the else branch logs a warning instead of making a
        // storage call.
        try {
             model = gson.toJson(value)
        } catch (e: Exception) {

        }

        if (model != null) {
            super.setStorageValue(key, model, productName, callbackIDX)
        } else {
            Log.w(TAG, "Failed to storage set value, key: $key, value: ${value}, product name: ${productName}, id: ${callbackIDX}")

        }


        return struct
    }

    fun getValue(key: String, productName: String): MIBSession<Any> {

        val struct = MIBSession<Any>()

        val callbackIDX = createCallbackIdx(struct.closure)

        Log.v(TAG, "Try get storage value, key: $key ,product name: ${productName}, id: ${callbackIDX}")
        // handleStorageGetValue passes the core's string through as it is; it is not parsed back
        // from JSON.
        super.getStorageValue(key, productName, callbackIDX)

        return struct
    }

    /**
     * The scan RSSI value is kept in MIBHal; these two accessors back MIBStorage.scanRSSIValue.
     */
    fun getScanRSSIValue(): Int {
        return MIBHal.scanRSSI
    }

    fun setScanRSSIValue(value: Int) {
        MIBHal.scanRSSI = value
    }

    fun updateName(gadget: MIBGadget, name: String): MIBSession<Void> {

        val struct = MIBSession<Void>()

        val callbackIDX = createCallbackIdx(struct.closure)

        // The local model's name changes before the core call, so it holds the new name even if
        // the update later fails; the core receives {"name":"..."}.
        gadget.name = name

        val params = hashMapOf("name" to name)
        var modelString = JSONObject(params).toString()
        Log.v(TAG, "Try update gadget model, gadgetID: ${gadget}.id , name: $modelString, id: $callbackIDX")

        super.updateName(gadget, modelString, callbackIDX)
        return struct
    }

    fun updateTags(gadget: MIBGadget, tags: ArrayList<String>): MIBSession<Void> {

        val struct = MIBSession<Void>()

        val callbackIDX = createCallbackIdx(struct.closure)

        val params = hashMapOf("tags" to tags)
        var modelString = JSONObject(params).toString()
        // The local tags field keeps a comma-and-space joined string, e.g. ["a","b"] becomes "a,
        // b", while the core receives {"tags":["a","b"]}.
        gadget.tags = tags.joinToString()

        Log.v(TAG, "Try update gadget model, gadgetID: ${gadget}.id , tags: $modelString, id: $callbackIDX")

        super.updateTags(gadget, modelString, callbackIDX)
        return struct
    }

    fun updateCustom(gadget: MIBGadget, custom: HashMap<String, Any>): MIBSession<Void> {

        val struct = MIBSession<Void>()

        val callbackIDX = createCallbackIdx(struct.closure)

        val params = hashMapOf("custom" to custom)
        var modelString = JSONObject(params).toString()
        // The local custom field stores the whole wrapper object, e.g. {"custom":{"k":1}}, not
        // just the inner map.
        gadget.custom = modelString

        Log.v(TAG, "Try update gadget model, gadgetID: ${gadget}.id , custom: $modelString, id: $callbackIDX")

        super.updateTags(gadget, modelString, callbackIDX)
        return struct
    }

/*
 * # Hub
 */
    fun getHubs(): MIBSession<Array<MIBHub>> {

        val struct = MIBSession<Array<MIBHub>>()

        val callbackIDX = createCallbackIdx(struct.closure)

        Log.v(TAG, "Try get hubs, id: ${callbackIDX}")
        // Hubs come back as one JSON string, which handleGetHubs converts with toHubs.
        super.getHubs(callbackIDX)

        return struct
    }

    fun updateName(hub: MIBHub, name: String): MIBSession<Void> {

        val struct = MIBSession<Void>()

        val callbackIDX = createCallbackIdx(struct.closure)

        // As in the gadget variant, the local hub name changes before the core confirms the
        // update.
        hub.name = name

        val params = hashMapOf("name" to name)
        var modelString = JSONObject(params).toString()
        Log.v(TAG, "Try update gadget model, gadgetID: ${hub}.id , name: $modelString, id: $callbackIDX")

        super.updateHubName(hub, modelString, callbackIDX)
        return struct
    }

    fun updateTags(hub: MIBHub, tags: ArrayList<String>): MIBSession<Void> {

        val struct = MIBSession<Void>()

        val callbackIDX = createCallbackIdx(struct.closure)

        // Unlike updateTags for gadgets, this does not change the hub's local tags.
        val params = hashMapOf("tags" to tags)
        var modelString = JSONObject(params).toString()
        Log.v(TAG, "Try update gadget model, gadgetID: ${hub}.id , tags: $modelString, id: $callbackIDX")

        super.updateHubTags(hub, modelString, callbackIDX)
        return struct
    }

    fun updateCloudUrl(hub: MIBHub, url: String): MIBSession<Void> {

        val struct = MIBSession<Void>()

        val callbackIDX = createCallbackIdx(struct.closure)

        Log.v(TAG, "Try update hub model, gadgetID: ${hub}.id , url: $url, id: $callbackIDX")

        // The url is passed to the core as given, without JSON wrapping.
        super.updateCloudUrl(hub, url, callbackIDX)
        return struct
    }

    fun reveal(hub: MIBHub): MIBSession<Unit> {

        val struct = MIBSession<Unit>()

        // A hub reveal is a BLE endpoint call with no kwargs set, while a gadget reveal goes
        // through the core endpoint path.
        val endpoint = BleEndpoint()
        endpoint.uuid = hub.uuid
        endpoint.name = MIBBleEndpoint().reveal

        val goal = this.callBleEndpoint(endpoint)

        goal.done(RevealResponseHandler(struct))

        return struct
    }

    fun upgradeHub(hub: MIBHub): MIBSession<Unit> {

        val struct = MIBSession<Unit>()

        val callbackIDX = createCallbackIdx(struct.closure)

        Log.v(TAG, "Try upgrade hub($hub), id: $callbackIDX")

        super.upgradeHub(hub, callbackIDX)

        return struct
    }

/*
 * # Gadget
 */
    private fun connectLegacyGadget(gadget: MIBGadget, resultCallback: (gadget: MIBGadget) -> Unit) {

        // Opens a direct BLE connection to the gadget's uuid; ConnectLegacyGadgetCallback receives
        // the gadget and the callback to run afterwards.
        Log.d(TAG, "Try legacy MicroBot, name: ${gadget.name} ,uuid: ${gadget.uuid}")

        BLEService.connect(gadget.uuid, ConnectLegacyGadgetCallback(gadget, resultCallback))
    }

    internal fun pairLegacyGadget(gadget: MIBGadget) {

        Log.d(TAG, "Try pair for legacy gadget: ${gadget.uuid}")

        // The subscription starts before the id packets are written, so
        // PairLegacyGadgetNotificationCallback can see any answer to them.
        BLEService.startNotification(gadget.uuid, LEGACY_SERVICE_UUID, LEGACY_PAIR_CHARACTERISTIC_UUID, PairLegacyGadgetNotificationCallback(gadget))

        // Each BLE write carries 20 bytes, and the doubled id is split across two such packets.
        val bytesSize = 20
        var bytes1 = ByteArray(bytesSize)
        var bytes2 = ByteArray(bytesSize)

        val gadgetIdBytes = gadget.id.toByteArray(Charsets.UTF_8)

        // Double the id bytes until they fill at least one packet
        var gadgetID = gadgetIdBytes
        // For an id under 20 bytes, such as one of 7 bytes, the length goes 7 → 14 → 28, so the
        // final length is even and at most 38.
        while (gadgetID.size < bytesSize) {
            gadgetID = gadgetID + gadgetID
        }

        // Packet one: byte 0 holds the doubled length, and bytes 1..19 hold id bytes 0..18; with a
        // length of 28, this writes 28 and then the first 19 bytes.
        bytes1[0] = gadgetID.size.toByte()
        for (i in 1..19) {
            bytes1[i] = gadgetID[i - 1]
        }

        var count = 0
        // Packet two takes the rest of the id from index 19 on, e.g. 9 bytes for a length of 28;
        // its remaining bytes stay zero.
        for (i in 19..gadgetID.size - 1) {
            bytes2[count] = gadgetID[i]
            count++
        }

        // Both packets go to the pair characteristic without response, in this order.
        BLEService.writeWithoutResponse(gadget.uuid, LEGACY_SERVICE_UUID, LEGACY_PAIR_CHARACTERISTIC_UUID, bytes1)
        BLEService.writeWithoutResponse(gadget.uuid, LEGACY_SERVICE_UUID, LEGACY_PAIR_CHARACTERISTIC_UUID, bytes2)

        // A new random order of the three LED colors for each pairing.
        val colors = COLORS.shuffled()
        upgradingLegacyGadget = gadget

        // Starts at once and repeats every 4 seconds. Each run receives the shuffled color order,
        // a count that starts at 1, and the gadget.
        Timer().scheduleAtFixedRate(LegacyLedColorTimerTask(1, colors, gadget, 4), 0, 4 * 1000)

    }

    /**
     * Writes a 6-byte LED command: 1, the color, three zero bytes, then the duration. For example,
     * color 5 with duration 4 gives [1,5,0,0,0,4].
     */
    internal fun setLegacyLED(uuid: String, color: Int, duration: Int) {
        Log.d(TAG, "Try set LED, color to $color ,duration: $duration")
        val bytesSize = 6
        var bytes = ByteArray(bytesSize).apply {
            this[0] = 1
            this[1] = color.toByte()
            this[2] = 0
            this[3] = 0
            this[4] = 0
            // toByte keeps only the low 8 bits, so a duration of 200 is sent as the byte -56
            // (0xC8), and larger values wrap.
            this[5] = duration.toByte()
        }

        BLEService.writeWithoutResponse(uuid, LEGACY_SERVICE_UUID, LEGACY_LED_CHARACTERISTIC_UUID, bytes)
    }

    private fun cancelLegacyPairing() {
        // The LED timer checks this and stops on its next tick.
        upgradingLegacyGadget = null

    }

    fun setLed(gadget: MIBGadget) {

    }

    fun authorize(email: String, option: Boolean? = false):
            MIBSession<String> {

        val struct = MIBSession<String>()

        // The email is checked locally first; an invalid address resolves the session at once with
        // an error and registers no callback.
        if (Util.Validator.isEmail(email)) {

            val callbackIDX = createCallbackIdx(struct.closure)

            Log.v(TAG, "Try authorize, email: $email ,mktopt: $option, id: $callbackIDX")

            // Gson drops null map values by default, so a null option leaves mktopt out of the
            // JSON, while false is sent as false.
            val params = hashMapOf("email" to email, "mktopt" to option)
            val paramsString = gson.toJson(params)

            super.authorize(paramsString, callbackIDX)

        } else {
            Log.w(TAG, "Failed to authorize by invalid email: $email")
            struct.closure(AnyResponse(null, Error("Invalid email address")))
        }

        return struct
    }

    fun registerHub(): MIBSession<MIBHub> {

        val struct = MIBSession<MIBHub>()

        val callbackIDX = createCallbackIdx(struct.closure)

        // The hub to register is the local one held by MIBContext, not a parameter.
        val hub = MIBContext.localhub

        Log.v(TAG, "Try register hub($hub)")

        super.registerHub(hub, callbackIDX)

        return struct
    }

    fun deleteHub(hub: MIBHub): MIBSession<Int> {

        val struct = MIBSession<Int>()

        val callbackIDX = createCallbackIdx(struct.closure)

        Log.v(TAG, "Try delete hub($hub)\nid: $callbackIDX")

        super.deleteHub(hub, callbackIDX)

        return struct
    }

    fun getUser(): MIBSession<MIBUser> {

        val struct = MIBSession<MIBUser>()

        val callbackIDX = createCallbackIdx(struct.closure)

        Log.v(TAG, "Try get user, id: $callbackIDX")

        super.getUser(callbackIDX)

        return struct
    }

    fun didReceiveMessage(userInfo: Map<String, String?>): MIBSession<Unit> {
        val struct = MIBSession<Unit>()

        // Only after render has raised initCore does this ask the core for its tasks and then,
        // when op and data are present, digest one Message built from them.
        if (this.initCore) {
            super.getTasks()

            createCallbackIdx(struct.closure)

            // Without an op, nothing is digested, though getTasks has already run.
            val op = userInfo["op"]
            if (op != null) {
                val mapType = MessageMapTypeToken().getType()
                val data = userInfo.get("data")

                // Gson returns null for a null data string, which skips the message.
                val map = gson.fromJson<Map<String, Any>>(data, mapType)

                if (map != null) {
                    val msg = Message()
                    msg.op = op.toString()
                    // type must be present and be a String, and value must be a String; a missing
                    // type or a missing or non-string value throws here.
                    msg.type = map.get("type")!! as String
                    msg.value = map.get("value") as String

                    // The payload never sets exp, so it keeps its default of -1.
                    super.digestMessage(msg)
                }
            }
        } else {
            Log.w(TAG, "Failed to handle received message, the Core not initialized yet.")
        }


        return struct
    }

    fun authorized(): Boolean {

        return super.isAuthorized()
    }

/*
 * # Common
 */
    fun <T: Any> toMap(raw: JSONObject?): Map<String, T> {

        // Parses the object's JSON text. A null raw becomes the text "null", which Gson reads as
        // null, so the empty default is kept. Any parse error is swallowed with the same result.
        val mapType = MapTypeToken().getType()

        var map: Map<String, T> = HashMap<String, T>()
        try {
            var jsonString = raw.toString()
            val result = gson.fromJson<Map<String, T>>(jsonString, mapType)
            if (result != null) {
                map = result
            }
        } catch (e: Exception) {

        }

        return map
    }

    fun setProfileImage(hub: MIBHub, imageData: String): MIBSession<String> {

        val struct = MIBSession<String>()

        val callbackIDX = createCallbackIdx(struct.closure)

        val params = hashMapOf("img" to imageData)
        // Both setProfileImage overloads wrap the image string as {"img":...} and send it with a
        // callback id; they differ only in the core method called.
        val data = JSONObject(params).toString()

        super.setHubProfileImage(hub, data, callbackIDX)

        return struct
    }

    fun setProfileImage(gadget: MIBGadget, imageData: String): MIBSession<String> {

        val struct = MIBSession<String>()

        val callbackIDX = createCallbackIdx(struct.closure)

        val params = hashMapOf("img" to imageData)
        val data = JSONObject(params).toString()

        super.setGadgetProfileImage(gadget, data, callbackIDX)

        return struct
    }

    fun upgradeGadget(gadget: MIBGadget): MIBSession<Unit> {

        val struct = MIBSession<Unit>()

        val callbackIDX = createCallbackIdx(struct.closure)

        Log.v(TAG, "Try upgrade gadget($gadget), id: $callbackIDX")

        // Legacy gadgets go through directUpgradeGadget with their kind and no callback id; all
        // others are upgraded by the core with the id.
        if (!gadget.isLegacy) {
            super.upgradeGadget(gadget, callbackIDX)
        } else {
            super.directUpgradeGadget(gadget, gadget.kind)
        }

        return struct
    }

    fun callGadgetEndpoint(gadget: MIBGadget, otp: Int, name: String, vararg args: Any): MIBSession<Any> {

        val endpoint = Endpoint()
        endpoint.targetId = gadget.id
        endpoint.otp = otp
        endpoint.name = name
        // Unlike the common endpoint path, arguments are positional: Gson writes the vararg array
        // as a JSON array, so (1, "on") becomes [1,"on"].
        val paramsJsonString = gson.toJson(args)
        endpoint.args = paramsJsonString
        // Falls back to "common" when MIBContext has no product key for the gadget's kind;
        // MicroBotService.onStartCommand is where MIBContext.productKeys is set.
        endpoint.productKey = MIBContext.getProductKey(gadget.kind) ?: "common"

        Log.v(TAG, "Try call gadget endpoint($endpoint)")

        return this.callEndpoint(endpoint)
    }

    fun setBaseCloudUrl(hub: MIBHub, url: String): MIBSession<Void> {

        val struct = MIBSession<Void>()

        val callbackIDX = createCallbackIdx(struct.closure)

        Log.v(TAG, "Try set base cloud url, hubId: ${hub}.id, id: $callbackIDX")

        super.setBaseCloudUrl(hub, url, callbackIDX)

        return struct
    }

    fun addWithHTTP(gadget: MIBGadget, otpSecret: String): MIBSession<Void> {

        val struct = MIBSession<Void>()

        val callbackIDX = createCallbackIdx(struct.closure)

        Log.v(TAG, "Try add gadget with http model, gadgetId: ${gadget}.id, id: $callbackIDX")

        super.addWithHTTP(gadget, otpSecret, callbackIDX)

        return struct
    }

    fun removeWithHTTP(gadget: MIBGadget): MIBSession<Void> {

        val struct = MIBSession<Void>()

        val callbackIDX = createCallbackIdx(struct.closure)

        Log.v(TAG, "Try remove gadget with httpmodel, gadgetId: ${gadget}.id, id: $callbackIDX")

        super.removeWithHTTP(gadget, callbackIDX)

        return struct
    }

    fun notifyForeground() {

        // render sends FOREGROUND once during startup; notifyBackground sends the opposite state.
        super.setViewLifeCycle(AppLifeCycle.FOREGROUND.type)

    }

    fun notifyBackground() {

        super.setViewLifeCycle(AppLifeCycle.BACKGROUND.type)
    }

    fun changeNetworkStatus(status: Int) {

        // status is an integer code such as NetworkStatus.ONLINE.type.
        super.setNetworkStatus(status)
    }

/*
 * # Tasks
 */
    private var connectTimer: Timer? = null
    /**
     * Index into scanIntervalList for addConnectInterval, which clamps values above 7.
     * connectTimer, just above, holds the one running reconnect timer, or null.
     */
    internal var intervalIndex = 0
    /**
     * Reconnect periods in seconds, growing from 5 to 60 over indices 0..7.
     */
    private val scanIntervalList = listOf<Long>(5, 5, 5, 5, 10, 10, 30, 60)

/*
 * # Callback handler
 */
    private fun handleAuthorize(id: Int, result: String?) {

        // Every handler below follows one pattern. getCallback returns the closure for the id and
        // removes it unless it is kept. Success handlers pass a result as data, and error handlers
        // wrap the message in Error with null data.
        val callback = getCallback(id)

        callback(AnyResponse(result, null))
    }

    private fun handleAuthorizeError(id: Int, error: String) {

        val callback = getCallback(id)
        Log.w(TAG, "Failed to handle authorize, id: $id, error: ${error}")

        callback(AnyResponse(null, Error(error)))
    }

    private fun handleDigestMessage(id: Int, result: Boolean) {

        val callback = getCallback(id)

        callback(AnyResponse(result, null))
    }

    private fun handleDigestMessageError(id: Int, error: String) {

        val callback = getCallback(id)
        Log.w(TAG, "Failed to handle diegest message, id: $id, error: ${error}")

        callback(AnyResponse(null, Error(error)))
    }

    private fun handleResisterHub(id: Int, result: String) {

        val callback = getCallback(id)

        Log.v(TAG, "Try handle register hub.")

        // The registered hub arrives as JSON and is converted to a model before delivery.
        callback(AnyResponse(Util.ModelConverter.toHub(result), null))
    }

    private fun handleResisterHubError(id: Int, error: String) {

        val callback = getCallback(id)
        Log.w(TAG, "Failed to handle register hub. id: $id, error: $error")

        callback(AnyResponse(null, Error(error)))
    }

    private fun handleDeleteHub(id: Int, result: Int) {

        val callback = getCallback(id)
        Log.v(TAG, "Try handle delete hub.")

        callback(AnyResponse(result, null))
    }

    private fun handleDeleteHubError(id: Int, error: String, result: Int) {

        val callback = getCallback(id)
        Log.w(TAG, "Failed to handle delete hub. id: $id, error: $error")

        // Only the error reaches the session; the result argument is not passed on.
        callback(AnyResponse(null, Error(error)))
    }

    private fun handleGetUser(id: Int, user: String?) {

        val callback = getCallback(id)

        // The converted user may be null, and it is delivered as data either way.
        val model = Util.ModelConverter.toUser(user)

        Log.v(TAG, "Try handle get user, id: $id, user: $model")

        callback(AnyResponse(model, null))
    }

    private fun handleGetUserError(id: Int, error: String) {

        val callback = getCallback(id)
        Log.w(TAG, "Failed to handle get user, id: $id, error: $error")

        callback(AnyResponse(null, Error(error)))
    }

    private fun handleGetGadgets(id: Int, result: String) {

        val callback = getCallback(id)
        val modelArray = Util.ModelConverter.toGadgets(result)

        callback(AnyResponse(modelArray, null))
    }

    private fun handleGetGadgetsError(id: Int, error: String) {

        val callback = getCallback(id)
        Log.w(TAG, "Failed to handle get gadgets, id: $id, error: $error")

        callback(AnyResponse(null, Error(error)))
    }

    private fun handleGetHubs(id: Int, result: String) {

        val callback = getCallback(id)
        val modelArray = Util.ModelConverter.toHubs(result)

        callback(AnyResponse(modelArray, null))
    }

    private fun handleGetHubsError(id: Int, error: String) {

        val callback = getCallback(id)
        Log.w(TAG, "Failed to handle get hubs, id: $id, error: $error")

        callback(AnyResponse(null, Error(error)))
    }

    private fun handleScanGadget(id: Int, result: String) {

        val callback = getCallback(id)
        // Scan callbacks are kept, so this runs once for each gadget the scan reports, all into
        // the same session.
        val model = Util.ModelConverter.toGadget(result)

        callback(AnyResponse(model, null))
    }

    private fun handleScanGadgetError(id: Int, error: String) {

        val callback = getCallback(id)
        Log.w(TAG, "Failed to handle get gadget, id: $id, error: $error")

        callback(AnyResponse(null, Error(error)))
    }

    private fun handleScanHub(id: Int, result: String) {

        val callback = getCallback(id)
        // Like handleScanGadget, this runs once for each hub found, into one kept session.
        val model = Util.ModelConverter.toHub(result)

        callback(AnyResponse(model, null))
    }

    private fun handleScanHubError(id: Int, error: String) {

        val callback = getCallback(id)
        Log.w(TAG, "Failed to handle get hub, id: $id, error: $error")

        callback(AnyResponse(null, Error(error)))
    }

    private fun handleGadgetConnect(id: Int, result: Int) {

        val callback = getCallback(id)

        callback(AnyResponse(result, null))
    }

    private fun handleGadgetConnectError(id: Int, error: String) {

        val callback = getCallback(id)
        Log.w(TAG, "Failed to handle connect gadget, id: $id, error: $error")

        callback(AnyResponse(null, Error(error)))
    }

    private fun handleGadgetPair(id: Int, result: Boolean) {

        val callback = getCallback(id)

        callback(AnyResponse(result, null))
    }

    private fun handleGadgetPairError(id: Int, error: String) {

        val callback = getCallback(id)
        Log.w(TAG, "Failed to handle pair gadget, id: $id, error: $error")

        callback(AnyResponse(null, Error(error)))
    }

    private fun handleGadgetUnpair(id: Int, result: Boolean) {

        val callback = getCallback(id)

        callback(AnyResponse(result, null))
    }

    private fun handleGadgetUnpairError(id: Int, error: String) {

        val callback = getCallback(id)
        Log.w(TAG, "Failed to handle unpair gadget, id: $id, error: $error")

        callback(AnyResponse(null, Error(error)))
    }

    private fun handleGadgetUpdate(id: Int) {

        val callback = getCallback(id)

        callback(AnyResponse(null, null))
    }

    private fun handleGadgetUpdateError(id: Int, error: String) {

        val callback = getCallback(id)
        Log.w(TAG, "Failed to handle update gadget property, id: $id, error: $error")

        callback(AnyResponse(null, Error(error)))
    }

    private fun handleHubUpdate(id: Int) {
         val callback = getCallback(id)

        callback(AnyResponse(null, null))
    }

    private fun handleHubUpdateError(id: Int, error: String) {
         val callback = getCallback(id)

        callback(AnyResponse(null, Error(error)))
    }

    private fun handleConnectHub(id: Int) {
        val callback = getCallback(id)
        callback(AnyResponse(null, null))
    }

    private fun handleConnectHubError(id: Int, error: String) {
        val callback = getCallback(id)
        callback(AnyResponse(null, Error(error)))
    }

    private fun handleGadgetUpgrade(id: Int, result: Boolean) {

        val callback = getCallback(id)

        callback(AnyResponse(result, null))
    }

    private fun handleGadgetUpgradeError(id: Int, error: String) {

        val callback = getCallback(id)
        Log.w(TAG, "Failed to handle gadget upgrade, id: $id, error: $error")

        callback(AnyResponse(null, Error(error)))
    }

    private fun handleGadgetAddWithHttp(id: Int) {
        val callback = getCallback(id)
        callback(AnyResponse(null, null))
    }

    private fun handleGadgetAddWithHttpErro(id: Int, error: String) {
        val callback = getCallback(id)
        callback(AnyResponse(null, Error(error)))
    }

    private fun handleGadgetRemoveWithHttp(id: Int) {
        val callback = getCallback(id)
        callback(AnyResponse(null, null))
    }

    private fun handleGadgetRemoveWithHttpErro(id: Int, error: String) {
        val callback = getCallback(id)
        callback(AnyResponse(null, Error(error)))
    }

    private fun handleHubUpgrade(id: Int, result: Boolean) {

        val callback = getCallback(id)

        callback(AnyResponse(result, null))
    }

    private fun handleHubUpgradeError(id: Int, error: String) {

        val callback = getCallback(id)
        Log.w(TAG, "Failed to handle gadget hub upgrade, id: $id, error: $error")

        callback(AnyResponse(null, Error(error)))
    }

    private fun handleHubAuthorize(id: Int, result: Boolean) {

        val callback = getCallback(id)

        callback(AnyResponse(result, null))
    }

    private fun handleHubAuthorizeError(id: Int, error: String) {

        val callback = getCallback(id)
        Log.w(TAG, "Failed to handle gadget hub authorize, id: $id, error: $error")

        callback(AnyResponse(null, Error(error)))
    }

    private fun handleCallEndpoint(id: Int, result: String?) {

        val callback = getCallback(id)

        // The reply string is converted with Util.Converter.toAny before delivery, whereas BLE
        // endpoint replies below are passed on as raw strings.
        callback(AnyResponse(Util.Converter.toAny(result), null))
    }

    private fun handleCallEndpointError(id: Int, error: String) {

        val callback = getCallback(id)
        Log.w(TAG, "Failed to handle call endpoint, id: $id, error: $error")

        callback(AnyResponse(null, Error(error)))
    }

    private fun handleStorageSetValue(id: Int, result: Boolean) {

        val callback = getCallback(id)

        callback(AnyResponse(result, null))
    }

    private fun handleStorageSetValueError(id: Int, error: String) {

        val callback = getCallback(id)
        Log.w(TAG, "Failed to handle set storage value, id: $id, error: $error")

        callback(AnyResponse(null, Error(error)))
    }

    private fun handleStorageGetValue(id: Int, result: String) {

        val callback = getCallback(id)

        callback(AnyResponse(result, null))
    }

    private fun handleStorageGetValueError(id: Int, error: String) {

        val callback = getCallback(id)
        Log.w(TAG, "Failed to handle get storage value, id: $id, error: $error")

        callback(AnyResponse(null, Error(error)))
    }

    private fun handleCallBleEndpoint(id: Int, result: String?) {

        val callback = getCallback(id)

        callback(AnyResponse(result, null))
    }

    private fun handleCallBleEndpointError(id: Int, error: String) {

        val callback = getCallback(id)
        Log.w(TAG, "Failed to handle call ble endpoint, id: $id, error: $error")

        callback(AnyResponse(null, Error(error)))
    }

    private fun handleSetProfileImage(id: Int, result: String) {

        val callback = getCallback(id)

        callback(AnyResponse(result, null))
    }

    private fun handleSetProfileImageError(id: Int, error: String) {

        val callback = getCallback(id)
        Log.w(TAG, "Failed to handle call ble endpoint, id: $id, error: $error")

        callback(AnyResponse(null, Error(error)))
    }

/*
 * # MIBEvent Handler
 */
    internal fun handleUserEvent(topic: String, model: String?, extra: String?) {

        Log.v(TAG, "Try handle user event")

        // Authorized events need a user JSON that converts to a model before MIBReceiver is
        // called. Unauthorized events send an empty MIBUser. Required-authorized events lead to no
        // receiver call.
        when (topic) {
            MIBConstants.CoreEvent.USER_AUTHORIZED -> {
                if (model != null) {
                    val user = Util.ModelConverter.toUser(model)
                    if (user != null) {
                        MIBReceiver.authEvent(user, topic)
                    } else {
                        Log.w(TAG, "Received user authorized event, but failed to convert to user model, raw: $model")
                    }
                } else {
                    Log.v(TAG, "Received user authorized event, but there is no user model")
                }
            }

            MIBConstants.CoreEvent.USER_UNAUTHORIZED -> {
                MIBReceiver.authEvent(MIBUser(), topic)
            }

            MIBConstants.CoreEvent.USER_REQUIRED_AUTHORIZED -> {

            }

            else -> {
                Log.w(TAG, "Received user event, but there is an unknown topic: $topic")
            }
        }
    }

    internal fun handleGadgetEvent(topic: String, model: String?, extra: String?) {

        Log.v(TAG, "Try handle gadget event, topic: $topic" )

        // The gadget is converted before any topic is checked; if that fails, only a warning is
        // logged and no receiver is called.
        val gadget = Util.ModelConverter.toGadget(model)

        var kwargs = HashMap<String, Any>()
        val result = Util.Converter.toAnyMap(extra)

        if (result != null) {
            // toMutableMap returns a LinkedHashMap, which is a HashMap, so the cast holds and the
            // extra's key order is kept.
            kwargs = result.toMutableMap() as HashMap<String, Any>
        }

        if (gadget != null) {

            when (topic) {
                MIBConstants.CoreEvent.GADGET_PAIRING -> {
                    // The color is used only if it is a Double: 5.0 becomes 5 and is replaced by
                    // "magenta", while an index not in colorName becomes "unknown".
                    val colorIdx = (kwargs["color"] as? Double)?.toInt()
                    if (colorIdx != null) {
                        kwargs["color"] = colorName[colorIdx] ?: "unknown"
                    } else {
                        Log.w(TAG, "Received pairing event, but there is no color data.")
                    }
                }

                // A paired gadget that drops starts the disconnect check, which rescans until it is back.
                MIBConstants.CoreEvent.GADGET_DISCONNECTED -> addConnectInterval()

                else ->
                    {}
            }

            // For legacy gadgets, a progress of exactly 100.0 completes pairing. The security
            // string is cut to its first 24 characters, a paired event is published with the
            // gadget JSON, and a new gadget scan starts.
            if (gadget.isLegacy) {

                val progress = kwargs["progress"] as? Double
                if (progress == 100.0) {
                    // slice(0..23) needs at least 24 characters and throws on a shorter string.
                    gadget.security = gadget.security.slice(0..23)
                    val modelString = gson.toJson(gadget)

                    publishEvent(MIBConstants.PublishEvent.GADGET_PAIRED, modelString)
                    scanGadget().done(HandleGadgetEventResponseHandler(gadget))
                }
            }

            // Runs for every topic, after any of the changes above to kwargs or the gadget.
            MIBReceiver.gadgetEvent(gadget, topic, kwargs)
        } else {
            Log.w(TAG, "Received gadget event, but failed to convert to gadget model: $model")
        }

    }

    internal fun handleHubEvent(topic: String, model: String?, extra: String?) {

        val hub = Util.ModelConverter.toHub(model)

        var kwargs = HashMap<String, Any>()
        // Unlike gadget events, the extra is parsed only after the hub has converted.
        if (hub != null) {
            Log.v(TAG, "Received hub event, topic: $topic")

            val result = Util.Converter.toAnyMap(extra)

            if (result != null) {
                kwargs = result.toMutableMap() as HashMap<String, Any>
            }

            if (MIBConstants.CoreEvent.HUB_GET_CONTEXT == topic) {
                // The value entry must be a Gson LinkedTreeMap, or the cast throws. For a network
                // config result, the hub JSON string is replaced in place by a parsed map, e.g.
                // "{\"a\":1}" becomes {a=1.0}.
                var value = kwargs["value"] as LinkedTreeMap<String, Any>
                if (MIBConstants.CoreEvent.HUB_NETWORK_CONFIG == value["result"]) {
                    val hubJson = value["hub"] as String
                    value["hub"] = gson.fromJson(hubJson, HashMap<String, Any>()::class.java)
                    kwargs["value"] = value
                }
            }

            MIBReceiver.hubEvent(hub, topic, kwargs)
        } else {
            Log.w(TAG, "Recevied hub event, but failed convert to hub. topic: $topic, model: $model")

        }
    }

    internal fun checkDisconnect() {

        // Fetches the gadget list and leaves the check to CheckDisconnectResponseHandler.
        val goal = getGadgets()

        goal.done(
            CheckDisconnectResponseHandler()
        )
    }


/*
 * # Others
 */
    private fun toMacAddress(macByteArray: ByteArray): String {
        // Formats the first six bytes in reverse order as lowercase two-digit hex joined by
        // colons, so bytes 01 02 03 04 05 AB give ab:05:04:03:02:01; fewer than six bytes throws.
        val array = ArrayList<String>()

        for (index in 5 downTo 0) {
            array.add(String.format("%02x", macByteArray[index]))
        }

        return array.joinToString(":")
    }

/*
 * # Core callback
 */
    private var callbackDic = HashMap<Int, Callback>()
    /**
     * callbackDic maps each id to its handler until delivery; ids come from this counter starting
     * at 1, and they do not repeat until the Int wraps.
     */
    private val callbackIdGenerator = AtomicInteger(0)

    /**
     * keep marks callbacks that survive getCallback, as scans use to deliver many results into one
     * session.
     */
    class Callback(val handler: (AnyResponse<Any?>) -> Unit, val keep: Boolean = false) {

    }

    private fun createCallbackIdx(handler: (AnyResponse<Any?>) -> Unit, keep: Boolean = false): Int {

        // The id is what gets passed to the core; the handler stays in callbackDic until
        // getCallback fetches it.
        val id = callbackIdGenerator.incrementAndGet()

        callbackDic.put(id, Callback(handler, keep))

        return id
    }

    private fun getCallback(id: Int): (AnyResponse<Any?>) -> Unit {

        var callback: Callback? = callbackDic[id]

        // An unknown or already-consumed id gets a FailedCallbackHandler for that id, so the
        // caller always has a handler to invoke.
        if (callback == null) {
            callback = Callback(FailedCallbackHandler(id), false)
        }

        // One-shot callbacks are removed on first lookup, so a second reply under the same id goes
        // to a failed handler.
        if (!callback.keep) {
            callbackDic.remove(id)
        }

        return callback.handler
    }

    private fun registerCallbacks() {

        // Hands an MIBEventListener to the core; render calls this after initMib.
        super.registerCallbacks(MIBEventListener())
    }
}
