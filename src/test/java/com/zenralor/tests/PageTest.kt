package com.zenralor.tests

import java.io.File
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.CordovaHost
import standin.Devices

/** The page's side: each test sends actions through the Cordova host as cordova.js does. */
@RunWith(RobolectricTestRunner::class)
abstract class PageTest {
    lateinit var host: CordovaHost
    private val events = ArrayList<CordovaHost.Reply>()
    private var subscription = ""

    @Before
    fun start() {
        host = CordovaHost(File("stubs/devices.json"))
        // Subscribed first, so replies under this id can be told apart as events.
        subscription = host.exec("subscribe", "[]")
        call("initialize")
    }

    /** Sends an action and returns the reply to it; the events that came meanwhile are kept for [events]. */
    fun call(action: String, args: String = "[]"): CordovaHost.Reply? {
        val id = host.exec(action, args)
        val replies = host.replies()
        events.addAll(replies.filter { it.callbackId == subscription })
        // An id with keepCallback can get several replies, so the last is the answer. Null when
        // the action sent none.
        return replies.lastOrNull { it.callbackId == id }
    }

    /** Lets the page wait, up to a few seconds, for an event of the topic. */
    fun waitFor(topic: String): List<CordovaHost.Reply> {
        for (i in 1..60) {
            // Up to 60 rounds. Events already collected count too.
            events.addAll(host.replies(2).filter { it.callbackId == subscription })
            if (events.any { topic(it) == topic }) break
        }
        return events()
    }

    fun topic(event: CordovaHost.Reply) = (event.payload as JSONObject).getString("topic")

    /** The events the page received since the last call of this. */
    fun events(): List<CordovaHost.Reply> = ArrayList(events).also { events.clear() }

    fun device(address: String) = Devices.find(address)!!

    fun signIn() = call("authorize", "[\"ann@example.com\", false]")

    fun pairGadget() {
        signIn()
        // pair fails for an id that was not scanned first.
        call("scan")
        call("pair", "[{\"id\":\"$GADGET\"}]")
    }

    companion object {
        const val GADGET = "mibc47c8d000001"
        const val LEGACY = "mibc47c8d000002"
        const val HUB = "hubc47c8d000003"
        const val HUB_ADDRESS = "C4:7C:8D:00:00:03"
        const val LEGACY_ADDRESS = "C4:7C:8D:00:00:02"
    }
}
