// Stand-in for the maker's native core (libraries core-lib and hal-lib), which no registry serves:
// Robolectric shadows of CoreNative and JNIClass that serve their `external` funs. Like the native
// core it answers through MIBService's private handleXxx(id, ...) funs and the MIBEvent it was
// given, keeps the account in memory, and reaches devices only through MIBHal's private funs.
package standin

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.zenralor.microbot.BleEndpoint
import com.zenralor.microbot.CoreNative
import com.zenralor.microbot.Endpoint
import com.zenralor.microbot.HalPeripheral
import com.zenralor.microbot.MIBGadget
import com.zenralor.microbot.MIBHal
import com.zenralor.microbot.MIBHub
import com.zenralor.microbot.MIBService
import com.zenralor.microbot.Message
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(CoreNative::class)
class CoreStandIn {

    companion object {
        const val LATEST_FIRMWARE = "2.0.0"
        private val gson = Gson()
        private val mapType = object : TypeToken<MutableMap<String, Any?>>() {}.type

        private var event: CoreNative.MIBEvent? = null
        private var online = true
        private var user: MutableMap<String, Any?>? = null
        private val scanned = HashMap<String, MutableMap<String, Any?>>()
        private val gadgets = LinkedHashMap<String, MutableMap<String, Any?>>()
        private val hubs = LinkedHashMap<String, MutableMap<String, Any?>>()
        private val connectedHubs = HashSet<String>()
        /** Waiting BLE exchanges by device uuid: each fails if that device disconnects. */
        private val exchanges = HashMap<String, MutableList<Exchange>>()

        /** What the HAL hands back through JNIClass, by the halCallback handle the core gave it. */
        internal val halCallbacks = HashMap<Long, (Array<Any?>) -> Unit>()
        private var nextHandle = 1L

        /** A new app process: the core starts with no account. */
        fun reset() {
            event = null; online = true; user = null
            listOf(scanned, gadgets, hubs, exchanges, halCallbacks).forEach { it.clear() }
            connectedHubs.clear()
        }

        private fun handle(callback: (Array<Any?>) -> Unit): Long {
            val id = nextHandle++
            halCallbacks[id] = callback
            return id
        }

        /** Calls one of MIBService's private handleXxx funs, as the native core does through JNI. */
        private fun answer(name: String, vararg args: Any?) {
            val method = MIBService::class.java.declaredMethods.first { it.name == name }
            method.isAccessible = true
            method.invoke(MIBService, *args)
        }

        /** Calls one of MIBHal's private funs, as the native core does through JNI. */
        private fun hal(name: String, vararg args: Any?): Any? {
            val method = MIBHal::class.java.declaredMethods.first { it.name == name && it.parameterCount == args.size }
            method.isAccessible = true
            return method.invoke(MIBHal, *args)
        }

        private fun raise(topic: String, type: String, model: Any?, extra: Any? = null) {
            event?.on(topic, type, model?.let { gson.toJson(it) }, extra?.let { gson.toJson(it) })
        }

        private fun parse(json: String?): MutableMap<String, Any?> = gson.fromJson(json ?: "{}", mapType) ?: HashMap()

        /** Null when the account can be used, else the reason it can't. */
        private fun accountError(): String? = when {
            !online -> "Network is offline"
            user == null -> "Not authorized"
            else -> null
        }

        private fun model(gadget: MIBGadget): MutableMap<String, Any?> = parse(gson.toJson(gadget))
        private fun model(hub: MIBHub): MutableMap<String, Any?> = parse(gson.toJson(hub))

        private class Exchange(val uuid: String, val command: Map<String, Any?>, val done: (String?, String?) -> Unit)

        /** Sends a command to a device over BLE, one at a time for each device, and hands its decoded reply, or an error, to done. */
        private fun exchange(uuid: String, command: Map<String, Any?>, done: (String?, String?) -> Unit) {
            val queue = exchanges.getOrPut(uuid) { ArrayList() }
            queue.add(Exchange(uuid, command, done))
            if (queue.size == 1) start(queue[0])
        }

        private fun start(exchange: Exchange) {
            val notified = handle { finish(exchange, String(MIBHal.hexStringToByteArray(it[0] as String)), null) }
            val written = handle { if (it[0] == 0) finish(exchange, null, "Failed to send ${exchange.command["name"]} to ${exchange.uuid}") }
            hal("bleConnect", 0, handle {
                hal("bleStartNotification", 0, notified, exchange.uuid, Devices.COMMAND_SERVICE, Devices.COMMAND_CHARACTERISTIC)
                hal("bleWrite", 0, written, exchange.uuid, Devices.COMMAND_SERVICE, Devices.COMMAND_CHARACTERISTIC, gson.toJson(exchange.command).toByteArray())
            }, exchange.uuid)
        }

        private fun finish(exchange: Exchange, reply: String?, error: String?) {
            val queue = exchanges[exchange.uuid]
            if (queue?.firstOrNull() !== exchange) return
            queue.removeAt(0)
            exchange.done(reply, error)
            queue.firstOrNull()?.let { start(it) }
        }

        private fun disconnected(peripheral: HalPeripheral) {
            exchanges.remove(peripheral.uuid)?.forEach { it.done(null, "Disconnected from ${peripheral.uuid}") }
            gadgets.values.filter { it["uuid"] == peripheral.uuid }.forEach { raise("disconnected", "gadget", it) }
        }

        /** The model of a scanned MicroBot, its "type" "hub" or "gadget", told apart by what it advertises; null for other devices. */
        private fun classify(peripheral: HalPeripheral): MutableMap<String, Any?>? {
            val legacy = peripheral.manufacturer_str.endsWith("50757368")
            val product = peripheral.service.drop(2)
            if (!legacy && product.isEmpty()) return null
            val hub = product == "hub"
            return hashMapOf("id" to (if (hub) "hub" else "mib") + peripheral.mac, "uuid" to peripheral.uuid,
                "name" to peripheral.name, "mac" to peripheral.mac, "kind" to if (legacy) "push" else product,
                "sdk_version" to if (legacy) "0.0" else "1.0", "latest_version" to LATEST_FIRMWARE,
                "type" to if (hub) "hub" else "gadget")
        }
    }

    @Implementation
    fun registerCallbacks(event: CoreNative.MIBEvent) { CoreStandIn.event = event }

    @Implementation
    fun setViewLifeCycle(status: Int) {}

    @Implementation
    fun setNetworkStatus(status: Int) { online = status == CoreNative.NetworkStatus.ONLINE.type }

    @Implementation
    fun initMib() {
        hal("bleStartDisconnect", 0, handle { disconnected(it[0] as HalPeripheral) })
    }

    @Implementation
    fun getCoreVersion(): String = "stand-in"

    @Implementation
    fun authorize(authorizeModel: String, ident: Int): Boolean {
        if (!online) {
            answer("handleAuthorizeError", ident, "Network is offline")
            return false
        }
        val email = parse(authorizeModel)["email"] as String
        val account = hashMapOf<String, Any?>("id" to "usr-" + Integer.toHexString(email.lowercase().hashCode()),
            "email" to email, "authorized" to true)
        user = account
        hal("setStorage", "_mib_lc_usr_id_", account["id"])
        answer("handleAuthorize", ident, account["id"])
        raise("authorized", "user", account)
        return true
    }

    @Implementation
    fun isAuthorized(): Boolean = user != null

    @Implementation
    fun getUser(ident: Int) {
        accountError()?.let { return answer("handleGetUserError", ident, it) }
        answer("handleGetUser", ident, gson.toJson(user))
    }

    @Implementation
    fun scan(model: String, ident: Int) {
        hal("bleScan", 0, handle {
            val found = classify(it[0] as HalPeripheral)
            val paired = found?.let { gadgets[it["id"]] }
            // A paired gadget seen again, but not connected, is connected: the disconnect check rescans for this.
            if (paired != null && hal("bleIsConnected", paired["uuid"]) == false) {
                hal("bleConnect", 0, handle { raise("connected", "gadget", paired) }, paired["uuid"])
            }
            if (found != null && found.remove("type") == model) {
                if (model == "hub") answer("handleScanHub", ident, gson.toJson(found))
                else {
                    scanned[found["id"] as String] = found
                    answer("handleScanGadget", ident, gson.toJson(found))
                }
            }
        }, "")
    }

    @Implementation
    fun pairGadget(gadget: MIBGadget, otp: String, ident: Int) = add(gadget, ident, "handleGadgetPair", "handleGadgetPairError", true)

    @Implementation
    fun addWithHTTP(gadget: MIBGadget, otpSecret: String, ident: Int) = add(gadget, ident, "handleGadgetAddWithHttp", "handleGadgetAddWithHttpErro", null)

    private fun add(gadget: MIBGadget, ident: Int, success: String, failure: String, result: Any?) {
        accountError()?.let { return answer(failure, ident, it) }
        val found = scanned[gadget.id] ?: return answer(failure, ident, "Unknown gadget: ${gadget.id}")
        found["account_id"] = user!!["id"]
        found["status"] = 1
        gadgets[gadget.id] = found
        if (result == null) answer(success, ident) else answer(success, ident, result)
        raise("paired", "gadget", found)
    }

    @Implementation
    fun cancelPairingGadget() {}

    @Implementation
    fun unpairGadget(gadget: MIBGadget, ident: Int) = remove(gadget, ident, "handleGadgetUnpair", "handleGadgetUnpairError", true)

    @Implementation
    fun removeWithHTTP(gadget: MIBGadget, ident: Int) = remove(gadget, ident, "handleGadgetRemoveWithHttp", "handleGadgetRemoveWithHttpErro", null)

    private fun remove(gadget: MIBGadget, ident: Int, success: String, failure: String, result: Any?) {
        val removed = stored(gadgets, gadget.id, ident, failure) ?: return
        gadgets.remove(gadget.id)
        if (result == null) answer(success, ident) else answer(success, ident, result)
        raise("unpaired", "gadget", removed)
    }

    @Implementation
    fun getGadgets(ident: Int) {
        accountError()?.let { return answer("handleGetGadgetsError", ident, it) }
        answer("handleGetGadgets", ident, gson.toJson(gadgets.values))
    }

    @Implementation
    fun publishEvent(topic: String, value: String) {
        if (topic == "gadget.paired") {
            val gadget = parse(value)
            gadgets[gadget["id"] as String] = gadget
        }
    }

    @Implementation
    fun connectGadget(gadget: MIBGadget, ident: Int) {
        val paired = gadgets[gadget.id] ?: return answer("handleGadgetConnectError", ident, "Unknown gadget: ${gadget.id}")
        hal("bleConnect", 0, handle {
            answer("handleGadgetConnect", ident, 1)
            raise("connected", "gadget", paired)
        }, gadget.uuid)
    }

    @Implementation
    fun callEndpoint(endpoint: Endpoint, ident: Int) {
        val gadget = gadgets[endpoint.targetId] ?: return answer("handleCallEndpointError", ident, "Unknown gadget: ${endpoint.targetId}")
        val command = mapOf("name" to endpoint.name, "args" to gson.fromJson(endpoint.args.ifEmpty { "[]" }, JsonElement::class.java),
            "kwargs" to gson.fromJson(endpoint.kwargs.ifEmpty { "{}" }, JsonElement::class.java))
        exchange(gadget["uuid"] as String, command) { reply, error ->
            if (error != null) answer("handleCallEndpointError", ident, error) else answer("handleCallEndpoint", ident, reply)
        }
    }

    @Implementation
    fun callBleEndpoint(endpoint: BleEndpoint, ident: Int) {
        val command = mapOf("name" to endpoint.name, "args" to emptyList<Any>(),
            "kwargs" to gson.fromJson(endpoint.kwargs.ifEmpty { "{}" }, JsonElement::class.java))
        exchange(endpoint.uuid, command) { reply, error ->
            if (error != null) answer("handleCallBleEndpointError", ident, error) else answer("handleCallBleEndpoint", ident, reply)
        }
    }

    /** The account's stored model of that id, or null once the failure has been answered. */
    private fun stored(models: Map<String, MutableMap<String, Any?>>, id: String, ident: Int, failure: String,
                       vararg extra: Any?): MutableMap<String, Any?>? {
        val error = accountError() ?: if (id in models) null else "Unknown: $id"
        if (error != null) answer(failure, ident, error, *extra)
        return if (error == null) models[id] else null
    }

    /** Merges the JSON into the stored model. */
    private fun update(models: Map<String, MutableMap<String, Any?>>, id: String, json: String, ident: Int, success: String, failure: String) {
        val stored = stored(models, id, ident, failure) ?: return
        parse(json).forEach { (key, value) -> stored[key] = if (value is String) value else gson.toJson(value) }
        answer(success, ident)
    }

    private fun setProfileImage(models: Map<String, MutableMap<String, Any?>>, id: String, data: String, ident: Int) {
        val stored = stored(models, id, ident, "handleSetProfileImageError") ?: return
        stored["img_url"] = parse(data)["img"]
        answer("handleSetProfileImage", ident, stored["img_url"])
    }

    @Implementation
    fun updateName(gadget: MIBGadget, name: String, ident: Int) =
        update(gadgets, gadget.id, name, ident, "handleGadgetUpdate", "handleGadgetUpdateError")

    @Implementation
    fun updateTags(gadget: MIBGadget, tags: String, ident: Int) =
        update(gadgets, gadget.id, tags, ident, "handleGadgetUpdate", "handleGadgetUpdateError")

    @Implementation
    fun setGadgetProfileImage(gadget: MIBGadget, data: String, ident: Int) = setProfileImage(gadgets, gadget.id, data, ident)

    @Implementation
    fun upgradeGadget(gadget: MIBGadget, ident: Int) {
        val stored = stored(gadgets, gadget.id, ident, "handleGadgetUpgradeError") ?: return
        stored["firmware_version"] = LATEST_FIRMWARE
        answer("handleGadgetUpgrade", ident, true)
    }

    @Implementation
    fun directUpgradeGadget(gadget: MIBGadget, kind: String): Boolean {
        val model = model(gadget)
        for (progress in 20..100 step 20) raise("pairing", "gadget", model, mapOf("progress" to progress))
        return true
    }

    @Implementation
    fun getThisHub(): String {
        val local = model(hal("getSystemDevice") as MIBHub)
        hubs.values.firstOrNull { it["uuid"] == local["uuid"] }?.let { local["id"] = it["id"] }
        return gson.toJson(local)
    }

    @Implementation
    fun registerHub(hub: MIBHub, ident: Int) {
        accountError()?.let { return answer("handleResisterHubError", ident, it) }
        val model = model(hub)
        model["id"] = "hub" + hub.uuid.lowercase()
        model["account_id"] = user!!["id"]
        hubs[model["id"] as String] = model
        answer("handleResisterHub", ident, gson.toJson(model))
    }

    @Implementation
    fun getHubs(ident: Int) {
        accountError()?.let { return answer("handleGetHubsError", ident, it) }
        answer("handleGetHubs", ident, gson.toJson(hubs.values))
    }

    @Implementation
    fun deleteHub(hub: MIBHub, ident: Int) {
        stored(hubs, hub.id, ident, "handleDeleteHubError", 0) ?: return
        hubs.remove(hub.id)
        answer("handleDeleteHub", ident, 1)
    }

    @Implementation
    fun connectHub(hub: MIBHub, ident: Int) {
        hal("bleConnect", 0, handle {
            connectedHubs.add(hub.uuid)
            answer("handleConnectHub", ident)
            raise("connected", "hub", model(hub))
        }, hub.uuid)
    }

    @Implementation
    fun disconnectHub(hub: MIBHub) {
        connectedHubs.remove(hub.uuid)
        hal("bleDisconnect", 0, hub.uuid)
        raise("disconnected", "hub", model(hub))
    }

    @Implementation
    fun authorizeHub(hub: MIBHub, ident: Int) {
        accountError()?.let { return answer("handleHubAuthorizeError", ident, it) }
        if (hub.uuid !in connectedHubs) return answer("handleHubAuthorizeError", ident, "Hub is not connected: ${hub.id}")
        val model = model(hub)
        model["account_id"] = user!!["id"]
        hubs[hub.id] = model
        answer("handleHubAuthorize", ident, true)
        raise("added", "hub", model)
    }

    @Implementation
    fun upgradeHub(hub: MIBHub, ident: Int) {
        val stored = stored(hubs, hub.id, ident, "handleHubUpgradeError") ?: return
        stored["latest_version"] = LATEST_FIRMWARE
        answer("handleHubUpgrade", ident, true)
    }

    @Implementation
    fun updateHubName(hub: MIBHub, name: String, ident: Int) = updateHub(hub, name, ident)

    @Implementation
    fun updateHubTags(hub: MIBHub, tags: String, ident: Int) = updateHub(hub, tags, ident)

    @Implementation
    fun updateCloudUrl(hub: MIBHub, cloudUrl: String, ident: Int) = updateHub(hub, gson.toJson(mapOf("cloud_url" to cloudUrl)), ident)

    @Implementation
    fun setBaseCloudUrl(hub: MIBHub, cloudUrl: String, ident: Int) = updateHub(hub, gson.toJson(mapOf("base_cloud_url" to cloudUrl)), ident)

    private fun updateHub(hub: MIBHub, json: String, ident: Int) = update(hubs, hub.id, json, ident, "handleHubUpdate", "handleHubUpdateError")

    @Implementation
    fun setHubProfileImage(hub: MIBHub, data: String, ident: Int) = setProfileImage(hubs, hub.id, data, ident)

    @Implementation
    fun setStorageValue(key: String, value: String, productName: String, errorIdent: Int) {
        accountError()?.let { return answer("handleStorageSetValueError", errorIdent, it) }
        hal("setStorage", "$productName.$key", value)
        answer("handleStorageSetValue", errorIdent, true)
    }

    @Implementation
    fun getStorageValue(key: String, productName: String, errorIdent: Int) {
        accountError()?.let { return answer("handleStorageGetValueError", errorIdent, it) }
        val value = hal("getStorage", "$productName.$key") as String?
        if (value.isNullOrEmpty()) answer("handleStorageGetValueError", errorIdent, "No value for $key of $productName")
        else answer("handleStorageGetValue", errorIdent, value)
    }

    @Implementation
    fun getTasks() {}

    @Implementation
    fun digestMessage(message: Message) {
        when (message.type) {
            "user", "gadget", "hub" -> raise(message.op, message.type, parse(message.value))
            "beacons" -> hal("registerRangingBeacons", 0, handle { detected ->
                raise("beacons", "hub", parse(getThisHub()), mapOf("beacons" to gson.fromJson(detected[0] as String, List::class.java)))
            }, message.value)
        }
    }
}

@Implements(className = "com.zenralor.microbot.JNIClass")
internal class HalStandIn {
    private fun back(halCallback: Long, vararg values: Any?) {
        CoreStandIn.halCallbacks[halCallback]?.invoke(arrayOf(*values))
    }

    @Implementation
    fun invokeSystemTimer(halCallback: Long) = back(halCallback)

    @Implementation
    fun handleBleStartNotification(coreId: Int, halCallback: Long, uuid: String, characteristic: String, value: String) =
        back(halCallback, value)

    @Implementation
    fun handleDetectedBeacons(coreId: Int, halCallback: Long, result: String) = back(halCallback, result)

    @Implementation
    fun handleBleConnect(coreId: Int, halCallback: Long, peripheral: HalPeripheral) = back(halCallback, peripheral)

    @Implementation
    fun handleBleWrite(coreId: Int, halCallback: Long, uuid: String, characteristic: String, isSuccess: Int) =
        back(halCallback, isSuccess)

    @Implementation
    fun handleHttpRequest(coreId: Int, halCallback: Long, body: String?, error: String?) = back(halCallback, body, error)

    @Implementation
    fun handleStartBleDisConnect(coreId: Int, halCallback: Long, peripheral: HalPeripheral) = back(halCallback, peripheral)

    @Implementation
    fun handleScan(coreId: Int, halCallback: Long, peripheral: HalPeripheral) = back(halCallback, peripheral)
}
