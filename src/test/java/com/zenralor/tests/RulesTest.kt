/*
 * Robolectric tests that pin down the rules the library's jobs rely on. They cover building a HAL
 * peripheral from raw advertisement bytes, BLEService scanning and GATT commands on one device,
 * and the hex, JSON and model converters. They also cover how MIBSession hands over a result, the
 * callback registry, the battery, wifi and disconnect-check reply handlers, the legacy LED colour
 * task and the plugin's reply builders. Before each test, start() sets Phone up from the devices
 * file and creates MicroBotService. Private members of MIBService and MicroBotPlugin are reached
 * by reflection. Some tests set MIBService's shared fields, such as intervalIndex and
 * upgradingLegacyGadget, directly.
 */
package com.zenralor.tests

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.zenralor.microbot.BLE.BLEService
import com.zenralor.microbot.BLE.Peripheral
import com.zenralor.microbot.BLE.UUIDHelper
import com.zenralor.microbot.AnyResponse
import com.zenralor.microbot.CheckDisconnectResponseHandler
import com.zenralor.microbot.DisconnectWifiResponseHandler
import com.zenralor.microbot.FailedCallbackHandler
import com.zenralor.microbot.GetBatteryResponseHandler
import com.zenralor.microbot.LegacyLedColorTimerTask
import com.zenralor.microbot.MIBError
import com.zenralor.microbot.MIBGadget
import com.zenralor.microbot.MIBHal
import com.zenralor.microbot.MIBHub
import com.zenralor.microbot.MIBService
import com.zenralor.microbot.MIBSession
import com.zenralor.microbot.MIBUser
import com.zenralor.microbot.MicroBot
import com.zenralor.microbot.MicroBotService
import com.zenralor.microbot.ReceiveEvent
import com.zenralor.microbot.ScanWifiResponseHandler
import com.zenralor.microbot.Util
import com.zenralor.microbot.plugin.MicroBotPlugin
import android.os.Looper
import java.io.File
import java.time.Duration
import org.apache.cordova.PluginResult
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.Devices
import standin.Phone

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * Runs before each test, and the order matters: Phone is set up from the devices file before
     * MicroBotService is created. bleScanAndOneGattCommandAtATime creates the service a second
     * time on top of this one, to check that only one adapter-state receiver is then registered.
     */
    @Before
    fun start() {
        Phone.setUp(File("stubs/devices.json"))
        Robolectric.buildService(MicroBotService::class.java).create()
    }

    /**
     * Lets advertisements be written as space-separated byte groups. For example, "02 01 06"
     * becomes "020106" before it is turned into three bytes.
     */
    private fun hex(text: String) = MIBHal.hexStringToByteArray(text.replace(" ", ""))

    private fun peripheral(name: String?, advertisement: String) =
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF").let {
            shadowOf(it).setName(name)
            MIBHal.buildHalPeripheral(it, hex(advertisement))
        }

    @Test
    fun halPeripheralFromAdvertisement() {
        // Advertisements follow the BLE layout, where each structure is a length byte counting the
        // type byte and the data after it. So 09 covers ff plus eight data bytes, and 07 covers 16
        // plus six bytes. The assertions show that uuid is the device address, mac is the
        // manufacturer data without its first two bytes, and manufacturer_str is the whole
        // manufacturer data when it is 16 characters long.
        val gadget = peripheral("Gadget", "02 01 06 09 ff 5900aabbccddeeff 07 16 6d6270757368")!!
        assertEquals(listOf("AA:BB:CC:DD:EE:FF", "aabbccddeeff", "5900aabbccddeeff", "mbpush"),
            listOf(gadget.uuid, gadget.mac, gadget.manufacturer_str, gadget.service))
        // A manufacturer value without the mac, over 16 characters: its first 16 become 20 zeros.
        assertEquals("00000000000000000000" + "0102030405", peripheral("Gadget", "02 01 06 0e ff 5900112233445566 0102030405")!!.manufacturer_str)
        // With the name mib-push and only the two-byte header as manufacturer data,
        // manufacturer_str is not the advertised bytes. It is 20 zeros followed by a fixed
        // eight-character suffix.
        assertEquals("0000000000000000000050757368", peripheral("mib-push", "02 01 06 03 ff 5900")!!.manufacturer_str)
        // For the name DfuTarg, length 0a gives nine data bytes. The first eight come back in
        // reverse byte order, and the ninth (00) is dropped.
        assertEquals("0807060504030201", peripheral("DfuTarg", "02 01 06 0a ff 0102030405060708 00")!!.manufacturer_str)
        // A DfuTarg advertisement with a single data byte yields an empty manufacturer_str, not an
        // error.
        assertEquals("", peripheral("DfuTarg", "02 01 06 0a ff 01")!!.manufacturer_str)
        // Too short, or an Apple (76) header: nothing is read.
        assertEquals("", peripheral("Gadget", "02 01 06 03 ff")!!.manufacturer_str)
        assertEquals("", peripheral("Gadget", "02 01 06 1a ff 4c00 0215 00")!!.manufacturer_str)
        // A structure that runs past the end stops the walk; what came before stays.
        val broken = peripheral("Gadget", "02 01 06 05 ff 5900aabb 10 16 6d62")!!
        // The complete manufacturer structure keeps its eight characters unchanged. The service
        // structure claims 0x10 bytes but only two follow, so service stays empty.
        assertEquals(listOf("5900aabb", ""), listOf(broken.manufacturer_str, broken.service))
        // Without a name, buildHalPeripheral returns null whatever the advertisement holds.
        assertNull(peripheral(null, "02 01 06"))
    }

    @Test
    fun bleScanAndOneGattCommandAtATime() {
        // A second start of the service keeps one adapter state receiver.
        Robolectric.buildService(MicroBotService::class.java).create()
        // After the second create, exactly one registered receiver listens for
        // ACTION_STATE_CHANGED.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
            .count { it.intentFilter.hasAction(BluetoothAdapter.ACTION_STATE_CHANGED) })
        val seen = ArrayList<Pair<String, String?>>()
        BLEService.stopScan()
        BLEService.startScan(emptyList(), object : BLEService.ScanResult {
            override fun found(peripheral: Peripheral) { seen.add(peripheral.device.address to Util.ByteConverter.toHexString(peripheral.advertisingData)) }
        })
        assertTrue(BLEService.isScanning)
        // Lets the scan report its discoveries before it is stopped on the next line.
        Phone.settle()
        BLEService.stopScan()
        // With an empty filter, seen must equal, in devices-file order, the address and
        // advertisement of each device that is not a beacon. So each such device is reported
        // exactly once, and no beacon is reported at all.
        assertEquals(Devices.all.filter { it.kind != "beacon" }.map { it.address to it.data["advertisement"] }, seen)

        val address = "C4:7C:8D:00:00:02"
        val outcomes = ArrayList<String>()
        val written = object : Peripheral.WriteCallback {
            override fun success() { outcomes.add("written") }
            override fun error(reason: String, code: Int?) { outcomes.add(reason) }
        }
        val connecting = object : Peripheral.ConnectCallback {
            override fun result(device: BluetoothDevice) { outcomes.add("connected") }
            override fun error(device: BluetoothDevice?, code: Int, reason: String) { outcomes.add(reason) }
        }
        // The connect and the notification request are both issued before any settling. The
        // expected outcomes show the notification set-up waits until the connection is made.
        BLEService.connect(address, connecting)
        BLEService.startNotification(address, "1831", "2A98", object : Peripheral.NotificationCallback {
            override fun notified(value: ByteArray) { outcomes.add("notified ${value.toList()}") }
            override fun error(reason: String) { outcomes.add(reason) }
            override fun removed() {}
        })
        Phone.settle()
        // The first write targets a characteristic the service lacks, and the second targets the
        // one being notified.
        BLEService.write(address, "1831", "2A99", byteArrayOf(1), written)
        BLEService.write(address, "1831", "2A98", byteArrayOf(1), written)
        Phone.settle()
        // This order shows the commands run one after another. The connect finishes first, and the
        // failed write to 2A99 does not block the next write. The notification on 2A98 arrives
        // only after its write succeeds, and it carries the written byte, [1].
        assertEquals(listOf("connected", "Failed to write, no characteristic ${UUIDHelper.uuidFromString("2A99")} in service " +
            "${UUIDHelper.uuidFromString("1831")}", "written", "notified [1]"), outcomes)
        BLEService.disconnect(address)
        BLEService.write(address, "1831", "2A98", byteArrayOf(1), written)
        // No settle runs between disconnect and write, so the not-connected error is reported at
        // once, from inside the write call.
        assertEquals("Failed to write by device is not connected, uuid: $address", outcomes.last())
        // Bonded but out of reach: not connected.
        shadowOf(BLEService.bleAdapter).setBondedDevices(setOf(BLEService.findPeripheral(address)!!.device))
        assertFalse(BLEService.isConnected(address))
        shadowOf(BLEService.bleAdapter).setBondedDevices(emptySet())

        // A device that is not cached: the error comes once the scan has ended without it.
        val before = ArrayList(outcomes)
        BLEService.connect("C4:7C:8D:00:00:09", connecting)
        Phone.settle()
        assertEquals(before, outcomes)
        // Moves the main looper on by 30 seconds. Only after that, and after stopScan, does the
        // single "Cannot found device" error appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        BLEService.stopScan()
        assertEquals(before + "Cannot found device by given uuid", outcomes)
    }

    @Test
    fun hexStringToByteArray() {
        // Each pair of hex digits becomes one signed byte, so ff gives -1.
        assertArrayEquals(byteArrayOf(10, -1), MIBHal.hexStringToByteArray("0aff"))
        // An odd trailing digit is dropped: "0af" gives only 10.
        assertArrayEquals(byteArrayOf(10), MIBHal.hexStringToByteArray("0af"))
        // A non-hex pair throws NumberFormatException rather than returning an empty array.
        assertTrue(runCatching { MIBHal.hexStringToByteArray("zz") }.exceptionOrNull() is NumberFormatException)
    }

    @Test
    fun convertersAndValidators() {
        assertTrue(Util.Validator.isEmail("ann@example.com"))
        assertTrue(!Util.Validator.isEmail("ann.example.com") && !Util.Validator.isEmail(""))
        // toMap turns a null JSONObject into an empty map. It yields numbers as Double (1 becomes
        // 1.0), whereas toMapFromJSON keeps 1 as an Int and turns nested arrays and objects into
        // lists and maps.
        assertEquals(emptyMap<String, Any>(), Util.Converter.toMap<Any>(null))
        assertEquals(mapOf("a" to 1.0), Util.Converter.toMap<Any>(JSONObject("{\"a\":1}")))
        assertEquals(mapOf("a" to listOf(1, mapOf("b" to "c"))), Util.Converter.toMapFromJSON(JSONObject("{\"a\":[1,{\"b\":\"c\"}]}")))
        // toAny parses a JSON array into a list, again with numbers as Double. toAnyMap gives null
        // for text that is not JSON instead of throwing.
        assertEquals(listOf(1.0, "x"), Util.Converter.toAny("[1,\"x\"]"))
        assertNull(Util.Converter.toAnyMap("not json"))
        // toLong reads a byte as unsigned, so -1 gives 255. toHexString writes two lowercase
        // digits per byte.
        assertEquals(255L, Util.ByteConverter.toLong(-1))
        assertEquals("01ff", Util.ByteConverter.toHexString(byteArrayOf(1, -1)))
        // A gadget whose sdk_version is "0.0" counts as legacy.
        assertTrue(Util.ModelConverter.toGadget("{\"id\":\"g\",\"sdk_version\":\"0.0\"}")!!.isLegacy)
        assertEquals("h", Util.ModelConverter.toHubs("[{\"id\":\"h\"}]")!![0].id)
    }

    @Test
    fun sessionDeliversResultBeforeAndAfterDone() {
        val early = MIBSession<Int>()
        // The result arrives before done is registered. It is kept and handed to the done block as
        // soon as that block is given.
        early.closure(AnyResponse(1, null))
        val results = ArrayList<Int?>()
        early.done { results.add(it.data) }
        val late = MIBSession<Int>()
        late.done { results.add(it.data) }
        // When done is registered first, the block runs when closure delivers the result. Both
        // orders produce exactly one delivery each, giving [1, 2].
        late.closure(AnyResponse(2, null))
        assertEquals(listOf(1, 2), results)
    }

    @Test
    fun callbackRegistryKeepsOnlyKeptIds() {
        // Looks a private method up by name only, taking the first declared method with that name.
        fun method(name: String) = MIBService::class.java.declaredMethods.first { it.name == name }.apply { isAccessible = true }
        val handler: (AnyResponse<Any?>) -> Unit = {}
        // The flag says whether the entry stays after a lookup. With false, the first getCallback
        // returns the handler, and a second lookup of the same id returns a FailedCallbackHandler.
        // With true, the same handler comes back on every lookup shown.
        val once = method("createCallbackIdx").invoke(MIBService, handler, false) as Int
        val kept = method("createCallbackIdx").invoke(MIBService, handler, true) as Int
        val get = method("getCallback")
        assertSame(handler, get.invoke(MIBService, once))
        assertTrue(get.invoke(MIBService, once) is FailedCallbackHandler)
        assertSame(handler, get.invoke(MIBService, kept))
        assertSame(handler, get.invoke(MIBService, kept))
    }

    /**
     * Relies on done running its block at once when the session already has its result, as
     * sessionDeliversResultBeforeAndAfterDone shows. Otherwise response stays null and the !!
     * throws.
     */
    private fun <T> answer(session: MIBSession<T>): AnyResponse<T> {
        var response: AnyResponse<T>? = null
        session.done { response = it }
        return response!!
    }

    @Test
    fun batteryReplies() {
        val session = { MIBSession<Any>() }
        fun battery(data: Any?, error: Error? = null) = session().also { GetBatteryResponseHandler(it).invoke(AnyResponse(data, error)) }
        // A battery value of 87.9 is truncated to 87, not rounded.
        assertEquals(87, answer(battery(mapOf("battery" to 87.9))).data)
        val unknown = "Failed to get battery, unknown server response"
        // An integer 87 and a map without "battery" both give an MIBError with the
        // unknown-response title. Only the Double value passes here.
        assertEquals(unknown, (answer(battery(mapOf("battery" to 87))).error as MIBError).title)
        assertEquals(unknown, (answer(battery(emptyMap<String, Any>())).error as MIBError).title)
        val error = Error("offline")
        // An error in the reply is handed on as the same instance, not wrapped.
        assertSame(error, answer(battery(null, error)).error)
    }

    @Test
    fun wifiReplies() {
        val scanned = MIBSession<Any>()
        // The reply's "result" is an array of strings, each holding JSON, and every string is
        // parsed into its own map. A reply without "result" gives the "Failed to scan wifi" error.
        ScanWifiResponseHandler(scanned).invoke(AnyResponse("{\"result\":[\"{\\\"ssid\\\":\\\"home\\\"}\"]}", null))
        assertEquals(listOf(mapOf("ssid" to "home")), answer(scanned).data)
        val failed = MIBSession<Any>()
        ScanWifiResponseHandler(failed).invoke(AnyResponse("{}", null))
        assertEquals("Failed to scan wifi", (answer(failed).error as MIBError).title)

        val disconnected = MIBSession<Any>()
        DisconnectWifiResponseHandler(disconnected).invoke(AnyResponse("{\"result\":true}", null))
        // Only a true result passes. A false result and an error reply both give an MIBError
        // titled "Failed to scan wifi".
        assertEquals(true, answer(disconnected).data)
        val notDisconnected = MIBSession<Any>()
        DisconnectWifiResponseHandler(notDisconnected).invoke(AnyResponse("{\"result\":false}", null))
        assertEquals("Failed to scan wifi", (answer(notDisconnected).error as MIBError).title)
        val errorReply = MIBSession<Any>()
        DisconnectWifiResponseHandler(errorReply).invoke(AnyResponse(null, Error("offline")))
        assertEquals("Failed to scan wifi", (answer(errorReply).error as MIBError).title)
    }

    @Test
    fun disconnectCheckBacksOff() {
        val away = arrayOf(MIBGadget().apply { uuid = "C4:7C:8D:00:00:09" })
        // Sets the shared back-off index directly. A gadget that is reported away then moves it
        // from 6 to 7.
        MIBService.intervalIndex = 6
        CheckDisconnectResponseHandler().invoke(AnyResponse(away, null))
        assertEquals(7, MIBService.intervalIndex)
        // The longest interval is the last: the back-off stays there.
        CheckDisconnectResponseHandler().invoke(AnyResponse(away, null))
        assertEquals(7, MIBService.intervalIndex)
        CheckDisconnectResponseHandler().invoke(AnyResponse(emptyArray(), null))
        // An empty list of away gadgets leaves the index at 7; it does not reset it.
        assertEquals(7, MIBService.intervalIndex)
        // Ends the interval check, then runs the main looper's pending work before the test ends.
        MIBService.removeConnectInterval()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun legacyLedColoursCycleInOrder() {
        val colours = ArrayList<Any?>()
        // Only gadget events are recorded, keeping each event's "color" value.
        MicroBot.receiveEvent = object : ReceiveEvent {
            override fun mibReceivedAuthEvent(user: MIBUser, topic: String, data: Map<String, Any>?) {}
            override fun mibReceivedGadgetEvent(gadget: MIBGadget, topic: String, data: Map<String, Any>?) { colours.add(data!!["color"]) }
            override fun mibReceivedHubEvent(hub: MIBHub, topic: String, data: Map<String, Any>?) {}
        }
        val task = LegacyLedColorTimerTask(1, listOf(3, 5, 6), MIBGadget(), 4)
        MIBService.upgradingLegacyGadget = MIBGadget()
        // While upgradingLegacyGadget is set, each run raises one gadget event with the next
        // colour. Once it is null, the fourth run raises none, so exactly three colours are
        // recorded.
        repeat(3) { task.run() }
        MIBService.upgradingLegacyGadget = null
        task.run()
        assertEquals(listOf("cyan", "yellow", "magenta"), colours)
    }

    @Test
    fun pluginReplyBuilders() {
        val plugin = MicroBotPlugin()
        fun method(name: String) = MicroBotPlugin::class.java.declaredMethods.first { it.name == name }.apply { isAccessible = true }
        val reply = method("getPluginResultForMapResult")
        // A map reply becomes an OK result whose message is a JSON array holding that map. The
        // status is compared as the enum's ordinal.
        val ok = reply.invoke(plugin, mapOf("a" to 1)) as PluginResult
        assertEquals(listOf(PluginResult.Status.OK.ordinal, "[{\"a\":1}]"), listOf(ok.status, ok.message))
        // Null and a plain string both give an ERROR result with the text "Unknown response
        // value".
        listOf(null, "text").forEach {
            val error = reply.invoke(plugin, it) as PluginResult
            assertEquals(listOf(PluginResult.Status.ERROR.ordinal, "Unknown response value"), listOf(error.status, error.strMessage))
        }
        // toMap turns nested JSON arrays into lists and objects into maps, and an empty array
        // becomes an empty list.
        assertEquals(mapOf("a" to listOf(1, mapOf("b" to listOf<Any>()))),
            method("toMap").invoke(plugin, JSONObject("{\"a\":[1,{\"b\":[]}]}")))
    }
}
