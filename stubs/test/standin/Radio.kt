// Stand-in for the Bluetooth radio's far side: Robolectric's Bluetooth shadows, extended so that the
// devices of the devices file (Devices) are found by a scan, accept GATT connections and answer writes.
package standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt

/**
 * Makes the devices of the devices file answer Bluetooth calls: starting a scan posts one result
 * for each non-beacon device, a GATT connect to a listed address gets that device's services and a
 * later connection notice, and a successful write goes to the device, whose reply comes back later
 * as a characteristic change.
 */
private fun later(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

@Implements(BluetoothAdapter::class)
class AdapterStandIn : ShadowBluetoothAdapter() {
    @RealObject
    private lateinit var adapter: BluetoothAdapter

    @Implementation
    override fun startLeScan(serviceUuids: Array<UUID>?, callback: BluetoothAdapter.LeScanCallback): Boolean {
        val started = super.startLeScan(serviceUuids, callback)
        report(callback)
        return started
    }

    private fun report(callback: BluetoothAdapter.LeScanCallback) {
        Devices.all.filter { it.kind != "beacon" }.forEach { device ->
            later {
                if (leScanCallbacks.contains(callback)) {
                    val remote = adapter.getRemoteDevice(device.address)
                    Shadow.extract<ShadowBluetoothDevice>(remote).setName(device.name)
                    callback.onLeScan(remote, device.rssi, device.advertisement)
                }
            }
        }
    }
}

@Implements(BluetoothDevice::class)
class DeviceStandIn : ShadowBluetoothDevice() {
    @RealObject
    private lateinit var remote: BluetoothDevice

    @Implementation
    override fun connectGatt(context: Context, autoConnect: Boolean, callback: BluetoothGattCallback): BluetoothGatt {
        val gatt = super.connectGatt(context, autoConnect, callback)
        val device = Devices.find(remote.address) ?: return gatt
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        device.services().forEach { service ->
            shadow.addDiscoverableService(service)
            service.characteristics.forEach { shadow.allowCharacteristicNotification(it) }
        }
        later { shadow.notifyConnection(remote.address) }
        return gatt
    }
}

@Implements(BluetoothGatt::class)
class GattStandIn : ShadowBluetoothGatt() {
    @RealObject
    private lateinit var gatt: BluetoothGatt

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        val status = super.writeCharacteristic(characteristic, value, writeType)
        val reply = Devices.find(gatt.device.address)?.received(characteristic.uuid, value)
        val notifying = reply?.let { characteristic.service.getCharacteristic(it.first) }
        if (status == BluetoothGatt.GATT_SUCCESS && notifying != null) {
            later { gattCallback?.onCharacteristicChanged(gatt, notifying, reply.second) }
        }
        return status
    }
}
