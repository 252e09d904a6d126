/*
 * Sends each group of plugin actions through the Cordova host as the page would. Each test checks
 * the reply's status and payload text and the events on the page's subscription. Most tests start
 * from signIn or pairGadget in PageTest. Unknown ids such as mibnever and hubnever check each
 * action's error path. Effects on devices are read back from the records that Devices keeps by
 * address.
 */
package com.zenralor.tests

import android.Manifest
import com.zenralor.microbot.MIBGadget
import com.zenralor.microbot.MIBMessage
import com.zenralor.microbot.MIBService
import java.util.Locale
import org.apache.cordova.PluginResult.Status
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.CordovaHost
import standin.Devices

/** One short test for each group of the plugin's actions, sent through Cordova's bridge. */
class PluginJobsTest : PageTest() {

    /**
     * Compares the status by its PluginResult.Status ordinal and the payload by its text; without
     * a payload argument, the plain OK message is expected.
     */
    private fun ok(reply: CordovaHost.Reply?, payload: String = "OK") {
        assertEquals(Status.OK.ordinal, reply!!.status)
        assertEquals(payload, reply.payload.toString())
    }

    private fun failed(reply: CordovaHost.Reply?, payload: String) {
        assertEquals(Status.ERROR.ordinal, reply!!.status)
        assertEquals(payload, reply.payload.toString())
    }

    @Test
    fun initializeAndNetworkStatus() {
        // Network status 0 makes authorize fail and 1 lets it succeed; a call without the status
        // argument fails.
        ok(call("initialize"))
        ok(call("changeNetworkStatus", "[0]"))
        failed(signIn(), "Error")
        ok(call("changeNetworkStatus", "[1]"))
        ok(signIn())
        failed(call("changeNetworkStatus"), "Error")
    }

    @Test
    fun subscribeDeliversEvents() {
        signIn()
        // Signing in puts exactly one event on the subscription, sent with keepCallback so the
        // channel stays open.
        val event = events().single()
        assertTrue(event.keepCallback)
        assertEquals("user.authorized", topic(event))
        assertEquals("ann@example.com", (event.payload as JSONObject).getJSONObject("user").getString("email"))
    }

    @Test
    fun authorizeAuthorizedAndGetUser() {
        assertEquals(false, call("authorized")!!.payload)
        // An address without @ is refused and leaves the user signed out.
        failed(call("authorize", "[\"ann.example.com\", false]"), "Error")
        assertEquals(false, call("authorized")!!.payload)
        ok(signIn())
        assertEquals(true, call("authorized")!!.payload)
        assertEquals("ann@example.com", (call("getUser")!!.payload as JSONObject).getString("email"))
    }

    @Test
    fun scanPairAndUnpair() {
        signIn()
        // Drops the sign-in event so the later checks see only pairing events.
        events()
        // Sent through host.exec directly because scan answers once per found gadget, and call
        // would keep only the last reply.
        val id = host.exec("scan", "[]")
        val found = host.replies().filter { it.callbackId == id }
        assertTrue(found.all { it.keepCallback })
        assertEquals(listOf(GADGET, LEGACY), found.map { (it.payload as JSONObject).getString("id") })
        failed(call("pair", "[{\"id\":\"mibnever\"}]"), "Failed to pair to gadget, seems to not scanned.")
        ok(call("pair", "[{\"id\":\"$GADGET\"}]"))
        assertEquals(listOf("gadget.paired"), events().map { topic(it) })
        ok(call("unpair", "[\"$GADGET\"]"))
        assertEquals(listOf("gadget.unpaired"), events().map { topic(it) })
        ok(call("getGadgets"), "[]")
        // The gadget is no longer paired, so a second unpair fails.
        failed(call("unpair", "[\"$GADGET\"]"), "Error")
    }

    @Test
    fun legacyGadgetPairsOverBleAndCancels() {
        signIn()
        call("scan")
        ok(call("pair", "[{\"id\":\"$LEGACY\"}]"))
        // Legacy pairing goes on after the pair reply, so the test waits for its paired event.
        val events = waitFor("gadget.paired")
        val legacy = device(LEGACY_ADDRESS)
        val paired = events.last { topic(it) == "gadget.paired" }.payload as JSONObject
        assertEquals(legacy.data["security"], paired.getJSONObject("gadget").getString("security"))
        val colours = events.filter { topic(it) == "gadget.pairing" }.map { (it.payload as JSONObject).getJSONObject("data").getString("color") }
        assertTrue(colours.isNotEmpty() && colours.all { it in listOf("yellow", "magenta", "cyan") })
        assertTrue(legacy.led.isNotEmpty() && legacy.led.all { it in listOf(3, 5, 6) })

        // The connect payload: 4 time bytes and the key (none yet: zeros), then the two pair packets of the doubled id.
        val writes = legacy.writes.map { it.first.toString().substring(4, 8).uppercase() to it.second }
        // Characters 4 to 8 of the UUID text are its short form:
        // 00002a98-0000-1000-8000-00805f9b34fb gives 2A98.
        assertEquals("2A98", writes[0].first)
        assertEquals(List(16) { 0.toByte() }, writes[0].second.drop(4))
        // The 15-character id doubled is 30 bytes.
        val doubledId = (LEGACY + LEGACY).toByteArray()
        assertEquals(listOf("2A90", "2A90"), listOf(writes[1].first, writes[2].first))
        // First packet: the length 30, then bytes 0 to 18 of the doubled id, 20 bytes in all.
        assertEquals(listOf(30.toByte()) + doubledId.take(19), writes[1].second.toList())
        // Second packet: the remaining 11 bytes, padded with 9 zeros to 20.
        assertEquals(doubledId.drop(19) + List(9) { 0.toByte() }, writes[2].second.toList())
        // The fourth write starts with 1 and carries the first LED value the device recorded.
        assertEquals(listOf(1, legacy.led[0], 0, 0, 0, 4), writes[3].second.map { it.toInt() })

        // Puts a gadget in the upgrade slot so the test can see cancelPairing clear it.
        MIBService.upgradingLegacyGadget = MIBGadget()
        ok(call("cancelPairing", "[\"$LEGACY\"]"))
        assertNull(MIBService.upgradingLegacyGadget)
    }

    @Test
    fun getGadgetsAndGetGadget() {
        pairGadget()
        assertEquals(GADGET, (call("getGadgets")!!.payload as JSONArray).getJSONObject(0).getString("id"))
        assertEquals("MicroBot Push", (call("getGadget", "[\"$GADGET\"]")!!.payload as JSONObject).getString("name"))
        failed(call("getGadget", "[\"mibnever\"]"), "Cannot found gadget by given ID: mibnever")
    }

    @Test
    fun gadgetCommandsReachTheDevice() {
        pairGadget()
        val g = "\"$GADGET\""
        // Each entry pairs an action and its arguments with the expected payload text; some
        // results come back as JSON, others as the text of a map.
        mapOf("push" to "[$g]" to "[{\"push\":[\"\"]}]",
            "release" to "[$g]" to "[{\"release\":[\"\"]}]",
            "press" to "[$g, 1]" to "[{\"press\":[1]}]",
            "setCalibration" to "[$g, 5]" to "[{\"set_calibration\":[5]}]",
            "setMode" to "[$g, 2]" to "[{\"set_mode\":[2]}]",
            "setAlarm" to "[$g, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10]" to "[{\"set_timer\":[1,2,3,4,5,6,7,8,9,10]}]",
            "measure" to "[$g]" to "[{\"measure\":{\"temperature\":21.5,\"humidity\":40}}]",
            "setTimer" to "[$g, 10, 20]" to "[{\"timer_setting\":[10,20]}]",
            "setSensitivity" to "[$g, 3]" to "[{\"movement_sensitivity\":[3]}]",
            "setNoiseState" to "[$g, 1]" to "[{\"noise_setting\":[1]}]",
            "setChemicalState" to "[$g, 1, 0]" to "[{\"chemical_setting\":[1,0]}]",
            "getHistory" to "[$g]" to "[\"{history=[]}\"]",
            "soundAlarm" to "[$g, 440, 2]" to "[{\"play_piezo\":[440,2]}]",
            "setControlState" to "[$g, 1]" to "[{\"set_onoff\":[1]}]",
            "setDuration" to "[$g, 30]" to "[\"{set_duration=[30.0]}\"]",
            "setRepeat" to "[$g, 5, 2]" to "[\"{set_repeat=[5.0, 2.0]}\"]",
            "getUsbState" to "[$g]" to "[{\"usb_state\":0}]",
        ).forEach { (call, expected) -> ok(call(call.first, call.second), expected) }
        val info = (call("getInfo", "[$g]")!!.payload as JSONArray).getJSONObject(0)
        assertEquals("1.4.0", info.getString("firmware_version"))
        assertEquals("MicroBot Push", info.getString("name"))
        // The set_mode command reached the gadget at C4:7C:8D:00:00:01 as a JSON object with name,
        // args and kwargs.
        assertEquals("{\"name\":\"set_mode\",\"args\":[2],\"kwargs\":{}}",
            String(device("C4:7C:8D:00:00:01").writes.first { String(it.second).contains("set_mode") }.second))
        failed(call("getUsbState", "[\"mibnever\"]"), "Error")
        failed(call("setMode", "[\"mibnever\", 2]"), "Error")
    }

    @Test
    fun revealAndBattery() {
        pairGadget()
        ok(call("reveal", "[\"$GADGET\"]"))
        // The battery level comes back as a bare number, not wrapped in an array.
        assertEquals(87, call("getBattery", "[\"$GADGET\"]")!!.payload)
        failed(call("reveal", "[\"mibnever\"]"), "Error")
    }

    @Test
    fun upgradeGadgetAndLegacyGadget() {
        pairGadget()
        // After the upgrade, the stored firmware version is expected to read 2.0.0.
        ok(call("upgrade", "[\"$GADGET\"]"), "[true]")
        assertEquals("2.0.0", (call("getGadget", "[\"$GADGET\"]")!!.payload as JSONObject).getString("firmware_version"))

        call("pair", "[{\"id\":\"$LEGACY\"}]")
        waitFor("gadget.paired")
        host.exec("upgrade", "[\"$LEGACY\"]")
        // Upgrading the legacy gadget reports pairing progress in steps of 20 and ends with its
        // connected event; afterwards both gadgets are listed.
        val events = waitFor("gadget.connected")
        val progress = events.filter { topic(it) == "gadget.pairing" }.map { (it.payload as JSONObject).getJSONObject("data").getInt("progress") }
        assertEquals(listOf(20, 40, 60, 80, 100), progress)
        assertEquals(LEGACY, (events.last().payload as JSONObject).getJSONObject("gadget").getString("id"))
        assertEquals(2, (call("getGadgets")!!.payload as JSONArray).length())
    }

    @Test
    fun setAndGetValue() {
        signIn()
        ok(call("setValue", "[\"$GADGET\", {\"mode\": 2}, \"push\"]"))
        ok(call("getValue", "[\"$GADGET\", \"push\"]"), "[\"{\\\"mode\\\":2}\"]")
        // An unknown gadget has no stored value. A call without the product name fails, with an
        // empty name at the end of the message.
        failed(call("getValue", "[\"mibnever\", \"push\"]"), "No value for mibnever of push")
        failed(call("getValue", "[\"$GADGET\"]"), "Failed to get value by given gadget id: $GADGET, product name: ")
    }

    @Test
    fun hubsCurrentHubAndRemove() {
        signIn()
        // A current hub exists before any hub is listed; getHubs stays empty until the push token
        // is set.
        val current = call("getCurrentHub")!!.payload as JSONObject
        assertEquals("a1b2c3d4e5f60718", current.getString("uuid"))
        ok(call("getHubs"), "[]")
        MIBMessage.token = "push-token"
        val hubs = call("getHubs")!!.payload as JSONArray
        // The listed hub carries the token in msg_version and is also the current hub.
        assertEquals("push-token", hubs.getJSONObject(0).getString("msg_version"))
        val id = hubs.getJSONObject(0).getString("id")
        assertEquals(id, (call("getCurrentHub")!!.payload as JSONObject).getString("id"))
        ok(call("removeHub", "[\"$id\"]"))
        ok(call("getHubs"), "[]")
        // The hub is already removed, so removing it again fails.
        failed(call("removeHub", "[\"$id\"]"), "Error")
    }

    @Test
    fun scanConnectAndDisconnectHub() {
        val id = host.exec("scanHub", "[]")
        // scanHub is expected to answer with exactly one hub reply.
        assertEquals(HUB, (host.replies().single { it.callbackId == id }.payload as JSONObject).getString("id"))
        ok(call("connectHub", "[\"$HUB\"]"))
        ok(call("disconnectHub", "[\"$HUB\"]"))
        // Connect and disconnect each put one hub event on the subscription, in that order.
        assertEquals(listOf("hub.connected", "hub.disconnected"), events().map { topic(it) })
        failed(call("connectHub", "[\"hubnever\"]"), "Failed to connect to hub, seems to not scanned.")
    }

    /**
     * Brings the hub to the added state: signed in, scanned, connected and authorized.
     */
    private fun addHub() {
        signIn()
        call("scanHub")
        call("connectHub", "[\"$HUB\"]")
        ok(call("authorizeHub", "[\"$HUB\"]"), "[true]")
    }

    @Test
    fun configureScanWifiAndDisconnectWifi() {
        // Scanning wifi fails before a hub is connected and authorized.
        failed(call("scanWifi", "[\"$HUB\"]"), "Failed to scan wifi to hub, there is no hub connected")
        addHub()
        val networks = call("scanWifi", "[\"$HUB\"]")!!.payload as JSONArray
        assertEquals("home", networks.getJSONObject(0).getString("ssid"))
        assertEquals(2, networks.length())
        ok(call("configure", "[\"$HUB\", \"home\", \"secret\", \"dhcp\", \"Asia/Tokyo\", \"wpa2\", \"[\\\"ntp\\\"]\"]"), "[true]")
        // The configured network name is written through to the hub's device record.
        assertEquals("home", device(HUB_ADDRESS).data["wifi"])
        // After configure, the test expects disconnectWifi to fail until connectHub is called
        // again. Once the wifi is disconnected, a second call fails too.
        failed(call("disconnectWifi", "[\"$HUB\"]"), "Failed to disconnect wifi to hub, there is no hub connected")
        call("connectHub", "[\"$HUB\"]")
        ok(call("disconnectWifi", "[\"$HUB\"]"))
        failed(call("disconnectWifi", "[\"$HUB\"]"), "Error")
    }

    @Test
    fun updateNameTagsAndCustom() {
        pairGadget()
        ok(call("updateName", "[\"$GADGET\", \"Desk\"]"))
        ok(call("updateTags", "[\"$GADGET\", \"[\\\"a\\\",\\\"b\\\"]\"]"))
        ok(call("updateCustom", "[\"$GADGET\", \"{\\\"k\\\":1}\"]"))
        val gadget = call("getGadget", "[\"$GADGET\"]")!!.payload as JSONObject
        assertEquals("Desk", gadget.getString("name"))
        assertEquals("[\"a\",\"b\"]", gadget.getString("tags"))
        failed(call("updateName", "[\"mibnever\", \"x\"]"), "Failed to update microbot, seems to not paired")
        // A custom value that is not JSON fails with the same message as an unknown gadget.
        failed(call("updateCustom", "[\"$GADGET\", \"not json\"]"), "Failed to update microbot, seems to not paired")
    }

    @Test
    fun upgradeAndAuthorizeHub() {
        signIn()
        call("scanHub")
        // authorizeHub fails when called before connectHub.
        failed(call("authorizeHub", "[\"$HUB\"]"), "Failed to disconnect to hub, seems to not scanned.")
        call("connectHub", "[\"$HUB\"]")
        ok(call("authorizeHub", "[\"$HUB\"]"), "[true]")
        // Authorizing puts a hub.added event on the subscription.
        assertTrue(events().any { topic(it) == "hub.added" })
        ok(call("upgradeHub", "[\"$HUB\"]"))
        failed(call("upgradeHub", "[\"hubnever\"]"), "Error")
    }

    @Test
    fun profileImages() {
        pairGadget()
        // The image URL comes back unchanged, with each slash escaped in the payload text.
        ok(call("setGadgetProfileImage", "[\"$GADGET\", \"file:///pictures/desk.png\"]"), "[\"file:\\/\\/\\/pictures\\/desk.png\"]")
        addHub()
        ok(call("setHubProfileImage", "[\"$HUB\", \"file:///pictures/hall.png\"]"), "[\"file:\\/\\/\\/pictures\\/hall.png\"]")
        failed(call("setHubProfileImage", "[\"hubnever\", \"x\"]"), "Failed to disconnect to hub, seems to not scanned.")
    }

    @Test
    fun locationStatusAndMetricSystem() {
        // The status is 3 while the application holds fine location permission and -1 after it is
        // denied.
        ok(call("getLocationAuthorizedStatus"), "3")
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ok(call("getLocationAuthorizedStatus"), "-1")
        val locale = Locale.getDefault()
        try {
            // The US, LR and MM locales expect no metric system; Germany and a locale without a
            // country expect it.
            mapOf(Locale.US to false, Locale("en", "LR") to false, Locale("my", "MM") to false, Locale.GERMANY to true, Locale("en") to true)
                .forEach { (country, metric) ->
                    Locale.setDefault(country)
                    assertEquals(metric, call("isUsedMetricSystem")!!.payload)
                }
        } finally {
            // The default locale is restored even when an assertion fails, so later tests run with
            // the original one.
            Locale.setDefault(locale)
        }
    }

    @Test
    fun deepLinkAndCloudUrl() {
        // A deep link with an argument gets no reply, and one without gets JSON_EXCEPTION; both
        // cloud URL actions answer Not supported.
        assertNull(call("handleDeepLink", "[\"microbot://auth?code=1\"]"))
        assertEquals(Status.JSON_EXCEPTION.ordinal, call("handleDeepLink")!!.status)
        failed(call("getBaseCloudURL"), "Not supported")
        failed(call("setBaseCloudURL", "[\"https://cloud.invalid\"]"), "Not supported")
    }
}
