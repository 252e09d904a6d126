// Stand-in for the devices around the phone: MicroBot gadgets, legacy gadgets, hubs and beacons.
// They are read from a devices file (JSON, see stubs/devices.json) and answer through Robolectric's
// Bluetooth shadows (AdapterStandIn, DeviceStandIn, GattStandIn) and AltBeacon (BeaconStandIn).
package standin

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.UUID

object Devices {
    const val LEGACY_SERVICE = "1831"
    const val COMMAND_SERVICE = "fff0"
    const val COMMAND_CHARACTERISTIC = "fff1"

    val all = ArrayList<Device>()

    fun load(file: File) {
        all.clear()
        val root: Map<String, Any?> = Gson().fromJson(file.readText(), object : TypeToken<Map<String, Any?>>() {}.type)
        @Suppress("UNCHECKED_CAST")
        (root["devices"] as List<Map<String, Any?>>).forEach { all.add(Device(it.toMutableMap())) }
    }

    fun find(address: String?): Device? = all.firstOrNull { it.kind != "beacon" && it.address == address }

    fun uuid(short: String): UUID = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
}

class Device(val data: MutableMap<String, Any?>) {
    val address get() = data["address"] as String
    val name get() = data["name"] as String
    val kind get() = data["kind"] as String
    val rssi get() = (data["rssi"] as Number).toInt()
    val advertisement: ByteArray get() = hex(data["advertisement"] as String)

    /** Every value written to the device, in order, with its characteristic. */
    val writes = ArrayList<Pair<UUID, ByteArray>>()
    /** The colours its LED has shown (a legacy gadget). */
    val led = ArrayList<Int>()
    private val pairPackets = ArrayList<ByteArray>()

    fun services(): List<BluetoothGattService> {
        val serviceUuid = if (kind == "legacy") Devices.LEGACY_SERVICE else Devices.COMMAND_SERVICE
        val characteristics = if (kind == "legacy") listOf("2A98", "2A90", "2A14") else listOf(Devices.COMMAND_CHARACTERISTIC)
        val service = BluetoothGattService(Devices.uuid(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        characteristics.forEach {
            val characteristic = BluetoothGattCharacteristic(Devices.uuid(it),
                BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
            characteristic.addDescriptor(BluetoothGattDescriptor(Devices.uuid("2902"),
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(characteristic)
        }
        return listOf(service)
    }

    /** Takes a value written to a characteristic; returns what the device notifies back, and on which characteristic. */
    fun received(characteristic: UUID, value: ByteArray): Pair<UUID, ByteArray>? {
        writes.add(characteristic to value)
        return when (characteristic) {
            Devices.uuid("2A98") -> characteristic to byteArrayOf(1)
            Devices.uuid("2A90") -> { pairPackets.add(value); null }
            Devices.uuid("2A14") -> {
                led.add(value[1].toInt())
                // The key is handed over once the pairing colour shows, the way a person presses the button.
                if (pairPackets.size < 2) null
                else { pairPackets.clear(); Devices.uuid("2A90") to byteArrayOf(0) + hex(data["security"] as String) + byteArrayOf(0, 0, 0) }
            }
            Devices.uuid(Devices.COMMAND_CHARACTERISTIC) -> characteristic to command(String(value)).toByteArray()
            else -> null
        }
    }

    /** Answers a command {"name", "args", "kwargs"} with a JSON reply computed from the device's state. */
    private fun command(text: String): String {
        val gson = Gson()
        val command: Map<String, Any?> = gson.fromJson(text, object : TypeToken<Map<String, Any?>>() {}.type)
        val name = command["name"] as String
        @Suppress("UNCHECKED_CAST")
        val state = data.getOrPut("state") { HashMap<String, Any?>() } as MutableMap<String, Any?>
        val reply: Map<String, Any?> = when (name) {
            "get_batt" -> mapOf("battery" to data["battery"])
            "get_info" -> mapOf("name" to data["name"], "firmware_version" to data["firmware"], "battery" to data["battery"]) + state
            "reveal" -> mapOf("result" to true)
            "scan_wifi" -> {
                @Suppress("UNCHECKED_CAST")
                mapOf("result" to (data["networks"] as List<Any?>).map { gson.toJson(it) })
            }
            "configure" -> {
                @Suppress("UNCHECKED_CAST")
                val ssid = (command["kwargs"] as Map<String, Any?>)["ssid"]
                @Suppress("UNCHECKED_CAST")
                val known = (data["networks"] as List<Map<String, Any?>>).any { it["ssid"] == ssid }
                if (known) data["wifi"] = ssid
                mapOf("result" to known)
            }
            "disconnect_wifi" -> mapOf("result" to (data.remove("wifi") != null))
            else -> if (name.startsWith("get_")) mapOf(name.removePrefix("get_") to state[name.removePrefix("get_")])
                else { state[name] = command["args"]; mapOf(name to command["args"]) }
        }
        return gson.toJson(reply)
    }

    companion object {
        fun hex(text: String) = ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
