// Stand-in for the beacons of the devices file, as AltBeacon's scanner sees them: each scan cycle
// reports the beacons of each region being ranged to BeaconManager's range notifiers.
package standin

import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.robolectric.RuntimeEnvironment

object Beacons {
    fun scanCycle() {
        val manager = BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication())
        manager.rangedRegions.forEach { region ->
            val seen = Devices.all.filter { it.kind == "beacon" && (region.id1 == null || region.id1.toString() == it.data["uuid"]) }
                .map { beacon(it) }
            // AltBeacon notifies every cycle, even with no beacons. This skips empty cycles.
            if (seen.isNotEmpty()) manager.rangingNotifiers.forEach { it.didRangeBeaconsInRegion(seen, region) }
        }
    }

    private fun beacon(device: Device): Beacon {
        val beacon = Beacon.Builder().setId1(device.data["uuid"] as String)
            .setId2((device.data["major"] as Number).toInt().toString())
            .setId3((device.data["minor"] as Number).toInt().toString()).build()
        // The distance the scanner would work out from the signal, as the devices file gives it.
        val distance = Beacon::class.java.getDeclaredField("mDistance")
        distance.isAccessible = true
        distance.set(beacon, (device.data["distance"] as Number).toDouble())
        return beacon
    }
}
