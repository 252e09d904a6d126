package com.zenralor.tests

import android.os.Looper
import com.zenralor.microbot.MIBGadget
import com.zenralor.microbot.MicroBot
import com.zenralor.microbot.MicroBotService
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Devices

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun scanAndCommand() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        standin.Phone.setUp(File("stubs/devices.json"))
        Robolectric.buildService(MicroBotService::class.java).create().startCommand(0, 1)
        val auth = ArrayList<Any?>()
        MicroBot.auth.authorize("ann@example.com", false).done { auth.add(it.data ?: it.error) }
        val found = ArrayList<MIBGadget>()
        MicroBot.gadgets.scan().done { it.data?.let { g -> found.add(g) } }
        shadowOf(Looper.getMainLooper()).idle()
        println("auth $auth found $found")
        val gadget = found.first { !it.isLegacy }
        val paired = ArrayList<Any?>()
        gadget.pair("").done { paired.add(it.error) }
        val battery = ArrayList<Any?>()
        gadget.getBattery().done { battery.add(it.data ?: it.error) }
        val mode = ArrayList<Any?>()
        gadget.callEndpoint(0, "set_mode", 2).done { mode.add(it.data ?: it.error) }
        standin.Phone.settle(20)
        println("paired $paired battery $battery mode $mode")
        assertEquals(listOf(87), battery)
        val events = ArrayList<String>()
        MicroBot.receiveEvent = object : com.zenralor.microbot.ReceiveEvent {
            override fun mibReceivedAuthEvent(user: com.zenralor.microbot.MIBUser, topic: String, data: Map<String, Any>?) {}
            override fun mibReceivedGadgetEvent(gadget: MIBGadget, topic: String, data: Map<String, Any>?) { events.add("$topic ${gadget.security} $data") }
            override fun mibReceivedHubEvent(gadget: com.zenralor.microbot.MIBHub, topic: String, data: Map<String, Any>?) {}
        }
        val legacy = found.first { it.isLegacy }
        legacy.pair("")
        for (i in 1..50) { standin.Phone.settle(2); if (events.any { it.startsWith("paired") }) break }
        println("events $events led ${Devices.find(legacy.uuid)!!.led}")
    }
}
