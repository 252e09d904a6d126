// Stand-in for the phone the app runs on, under Robolectric: its settings (Android id, Bluetooth LE
// there and switched on, the permissions the user granted) and the devices around it (a devices file).
package standin

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Phone {
    fun setUp(devicesFile: File) {
        val app = RuntimeEnvironment.getApplication()
        // The Android id is fixed here; on a real phone it varies by device and signing key.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        Devices.load(devicesFile)
        CoreStandIn.reset()
    }

    /** Lets the main looper, the background work and the beacon scanner settle: runs what is due, a few times over. */
    fun settle(rounds: Int = 5) {
        repeat(rounds) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            Beacons.scanCycle()
        }
    }
}
