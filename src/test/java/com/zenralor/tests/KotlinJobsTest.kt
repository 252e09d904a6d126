/*
 * Drives MicroBot jobs directly from Kotlin under Robolectric, with MicroBotService and
 * BeaconService built as services. Every received event is recorded under a prefixed topic. Each
 * test starts after authorize, so user.authorized is the first recorded event.
 */
package com.zenralor.tests

import com.zenralor.microbot.BLE.BLEService
import com.zenralor.microbot.MIBGadget
import com.zenralor.microbot.MIBHal
import com.zenralor.microbot.MIBHub
import com.zenralor.microbot.MIBMessage
import com.zenralor.microbot.MIBService
import com.zenralor.microbot.MIBStorage
import com.zenralor.microbot.MIBUser
import com.zenralor.microbot.MicroBot
import com.zenralor.microbot.MicroBotService
import com.zenralor.microbot.ReceiveEvent
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import standin.Phone

/** The jobs that only Kotlin code starts, with MicroBotService started as the plugin starts it. */
@RunWith(RobolectricTestRunner::class)
class KotlinJobsTest {
    /**
     * Each event as its prefixed topic, such as gadget.connected, with its data.
     */
    private val events = ArrayList<Pair<String, Map<String, Any>?>>()
    private lateinit var beacons: ServiceController<com.zenralor.microbot.BeaconService>

    @Before
    fun start() {
        Phone.setUp(File("stubs/devices.json"))
        Robolectric.buildService(MicroBotService::class.java).create().startCommand(0, 1)
        beacons = Robolectric.buildService(com.zenralor.microbot.BeaconService::class.java).create()
        MicroBot.receiveEvent = object : ReceiveEvent {
            override fun mibReceivedAuthEvent(user: MIBUser, topic: String, data: Map<String, Any>?) { events.add("user.$topic" to data) }
            override fun mibReceivedGadgetEvent(gadget: MIBGadget, topic: String, data: Map<String, Any>?) { events.add("gadget.$topic" to data) }
            override fun mibReceivedHubEvent(hub: MIBHub, topic: String, data: Map<String, Any>?) { events.add("hub.$topic" to data) }
        }
        MicroBot.auth.authorize("ann@example.com", false)
        Phone.settle()
    }

    /**
     * Gson encodes value as a JSON string, so it sits quoted inside the data text.
     */
    private fun message(type: String, value: String) =
        mapOf("op" to "ranging", "data" to "{\"type\":\"$type\",\"value\":${com.google.gson.Gson().toJson(value)}}")

    @Test
    fun pushMessagesRegisterTheHubAndReachTheCore() {
        // With the push token set, getAll is expected to return a hub carrying that token.
        MIBMessage.token = "push-token"
        val hubs = ArrayList<MIBHub>()
        MicroBot.hubs.getAll().done { hubs.addAll(it.data!!) }
        Phone.settle()
        assertEquals(listOf("push-token"), hubs.map { it.messageToken })

        MIBMessage.digestNotification(mapOf("op" to "connected", "data" to "{\"type\":\"gadget\",\"value\":\"{\\\"id\\\":\\\"g1\\\"}\"}"))
        // A message without op is expected to produce no event, so only gadget.connected follows
        // the sign-in.
        MIBMessage.digestNotification(mapOf("data" to "{\"type\":\"gadget\",\"value\":\"{}\"}"))
        assertEquals(listOf("user.authorized", "gadget.connected"), events.map { it.first })
    }

    @Test
    fun beaconRangingReportsDetections() {
        // The test expects no detection for this beacon UUID, so only the sign-in event remains.
        MIBMessage.digestNotification(message("beacons", "[{\"uuid\":\"00000000-cf6d-4a0f-adf2-f4911ba9ffa6\",\"interval\":0}]"))
        Phone.settle()
        assertEquals(listOf("user.authorized"), events.map { it.first })

        MIBMessage.digestNotification(message("beacons", "[{\"uuid\":\"2f234454-cf6d-4a0f-adf2-f4911ba9ffa6\",\"interval\":0}]"))
        Phone.settle()
        // The detection of the second UUID; its numbers are compared as Doubles.
        val detected = events.first { it.first == "hub.beacons" }.second!!["beacons"] as List<*>
        val beacon = detected[0] as Map<*, *>
        assertEquals(listOf("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", 1.0, 7.0),
            listOf(beacon["uuid"], beacon["major"], beacon["minor"]))
        assertEquals(1.5, ((beacon["detected"] as List<*>)[0] as Map<*, *>)["dist"])

        // A new beacon service: the old one's ranging ended with it, each detection is reported once.
        beacons.destroy()
        Robolectric.buildService(com.zenralor.microbot.BeaconService::class.java).create()
        events.clear()
        // Advances the main looper by two seconds before the new ranging request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        MIBMessage.digestNotification(message("beacons", "[{\"uuid\":\"2f234454-cf6d-4a0f-adf2-f4911ba9ffa6\",\"interval\":0}]"))
        Phone.settle(1)
        assertEquals(listOf("hub.beacons"), events.map { it.first })
    }

    @Test
    fun disconnectCheckRescansUntilTheGadgetIsBack() {
        val found = ArrayList<MIBGadget>()
        MicroBot.gadgets.scan().done { it.data?.let { gadget -> found.add(gadget) } }
        Phone.settle()
        val gadget = found.first { !it.isLegacy }
        gadget.pair("")
        gadget.getBattery()
        Phone.settle()
        // The gadget's peripheral must be connected before the disconnection is simulated.
        val peripheral = BLEService.findPeripheral(gadget.uuid)!!
        assertTrue(peripheral.isConnected())

        MIBService.intervalIndex = 0
        // The simulated disconnection reaches Peripheral.onConnectionStateChange. Since the link
        // was connected rather than connecting, linkLost reports it to
        // MIBHal.handleDisconnectedBleDevice.
        shadowOf(shadowOf(peripheral.device).bluetoothGatts.last()).notifyDisconnection(gadget.uuid)
        Phone.settle()
        // checkDisconnect is expected to rescan and reconnect, moving intervalIndex from 0 to 1.
        MIBService.checkDisconnect()
        Phone.settle()
        // Ends the connect interval before the assertions.
        MIBService.removeConnectInterval()
        assertEquals(listOf("gadget.paired", "gadget.disconnected", "gadget.connected"),
            events.map { it.first }.filter { it.startsWith("gadget.") })
        assertEquals(1, MIBService.intervalIndex)
        assertTrue(BLEService.isConnected(gadget.uuid))
    }

    @Test
    fun scanRssiValueIsTheHalsThreshold() {
        // Setting the stored value is expected to change the HAL's scan threshold as well.
        MIBStorage.scanRSSIValue = -70
        assertEquals(-70, MIBHal.scanRSSI)
        assertEquals(-70, MIBStorage.scanRSSIValue)
    }
}
