/*
 * Runs Bluetooth beacon monitoring and ranging through the application's shared BeaconManager, and
 * reports ranged beacons as JSON text. onCreate calls initialize, which binds the manager, adds a
 * beacon layout parser, marks the service ready and publishes itself in InternalProxy.
 * onBeaconServiceConnect then installs a monitor notifier that only logs and a range notifier that
 * reports batches. registerRangingBeacons adds ranging regions keyed by UUID and sets the single
 * detection callback and the throttle interval in seconds. The range notifier serializes each
 * batch with Gson and passes it to that callback at most once per interval.
 */
package com.zenralor.microbot

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.RemoteException
import android.util.Log

import com.google.gson.Gson

import java.util.HashMap

import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.MonitorNotifier
import org.altbeacon.beacon.Region

class BeaconService : Service(), BeaconConsumer {
    private val TAG = "BeaconService"
    /**
     * Monitoring regions keyed by UUID string. A second registration for the same UUID is ignored,
     * whatever its major and minor.
     */
    private val _regionsForLocation = HashMap<String, Region>()
    /**
     * Ranging regions keyed by UUID string. initialize starts ranging for any that are already
     * stored, and onDestroy stops each one.
     */
    private val _regionsForRangingLocation = HashMap<String, Region>()
    /**
     * Minimum number of seconds between two reported detections. It stays -1 until
     * registerRangingBeacons sets it, and at -1 every batch passes the throttle.
     */
    private  var  _interval : Int = -1
    /**
     * Epoch seconds of the last reported batch. At -1 nothing has been reported yet, so the next
     * non-empty batch always passes the throttle.
     */
    private  var _detectedTime : Long = -1
    private val _uuidList = java.util.HashMap<String, String>()
    private lateinit var beaconManager: BeaconManager
    /**
     * Receives the JSON text of each reported batch. Only the first callback passed to
     * registerRangingBeacons is kept.
     */
    private var _detectedCallback: ((String) -> Unit)? = null
    /**
     * Set once initialize has bound the manager, so registerRangingBeacons starts ranging right
     * away only after that.
     */
    private  var _isInit = false

    inner class LocalBinder : Binder() {
        fun getService(): BeaconService {
            return this@BeaconService
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        initialize()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The manager is the application's: this service's ranging and its listener end with it.
        beaconManager.removeAllRangeNotifiers()
        for (region in _regionsForRangingLocation.values) {
            beaconManager.stopRangingBeaconsInRegion(region)
        }
        if (InternalProxy.beaconService === this) InternalProxy.beaconService = null
        beaconManager.unbind(this)
    }

    fun initialize() {
        Log.d(TAG, "Beacon Service initialize")
        beaconManager = BeaconManager.getInstanceForApplication(this)
        beaconManager.bind(this)

        // In the library's layout syntax this gives a matcher at bytes 2-3, identifiers at bytes
        // 4-19, 20-21 and 22-23, and a power byte at 24. These three identifiers become the id1,
        // id2 and id3 read in the range notifier.
        beaconManager.beaconParsers?.add(
                BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"))

        _isInit = true

        // Starts ranging for regions stored before initialization. The uuid key is not used here.
        if (_regionsForRangingLocation.size > 0) {
            for ((uuid, region) in _regionsForRangingLocation) {
                beaconManager.startRangingBeaconsInRegion(region)
            }
        }
        // Published after setup, so the reference stored in InternalProxy already has a bound
        // manager and an added parser.
        InternalProxy.beaconService = this
    }


    override fun onBeaconServiceConnect() {
        Log.d(TAG, "Beacon Service Connect")

        // Clears earlier monitor and range notifiers so a repeated connect does not stack
        // duplicate handlers.
        beaconManager.removeAllMonitorNotifiers()
        beaconManager.removeAllRangeNotifiers()
        // Events for regions added by registerBeacons are only logged here and never reach
        // _detectedCallback.
        beaconManager.addMonitorNotifier(object : MonitorNotifier {
            override fun didEnterRegion(region: Region) {
                Log.i(TAG, "I just saw an beacon for the first time!")
            }

            override fun didExitRegion(region: Region) {
                Log.i(TAG, "I no longer see an beacon")
            }

            override fun didDetermineStateForRegion(state: Int, region: Region) {
                Log.i(TAG, "I have just switched from seeing/not seeing beacons: " + state)

            }
        })

        beaconManager.addRangeNotifier { beacons, region ->
            if (beacons != null && beacons.size > 0) {
                val nowSec = System.currentTimeMillis() / 1000

                // Example: with _interval 10 and the last batch reported at second 100, a batch at
                // 110 is dropped because 10 is not above 10, while one at 111 is reported.
                if (_detectedTime < 0 || (nowSec - _detectedTime) > _interval) {
                    Log.i(TAG, "I have just switched from seeing/not seeing beacons: " + beacons + ", " + region)

                    // Each beacon becomes a map with uuid, major, minor and a one-element detected
                    // list holding its distance and the time in fractional epoch seconds, e.g.
                    // [{"uuid":"…","major":1,"minor":2,"detected":[{"dist":1.5,"_t":1000.25}]}].
                    var beaconResults = mutableListOf<MutableMap<String, Any>>()
                    for(beacon in beacons){
                        val time : Double = System.currentTimeMillis() / 1000.0
                        val detected = arrayListOf<MutableMap<String, Any>>(
                                hashMapOf("dist" to beacon.distance, "_t" to time))
                        val item  =
                                hashMapOf<String, Any>(
                                        "uuid" to beacon.id1.toString(),
                                        "major" to beacon.id2.toInt(),
                                        "minor" to beacon.id3.toInt(),
                                        "detected" to detected
                                );
                        beaconResults.add(item)

                    }

                    val gson = Gson()
                    val jsonText = gson.toJson(beaconResults)

                    if (_detectedCallback != null) {
                        _detectedCallback?.invoke(jsonText)
                    }

                    // Stamped after the callback returns, so the interval counts from the end of
                    // reporting. Empty or null batches never reset it.
                    _detectedTime = System.currentTimeMillis() / 1000
                }
            }
        }
    }


    @Throws(RemoteException::class)
    fun registerRangingBeacons(uuid: String, major: Int, minor : Int, interval : Int,  detectedCallback: (String) -> Unit) {
        Log.d(TAG, "Register beacon ranginging location " + uuid)

        if (uuid.length > 0 && !_regionsForRangingLocation.containsKey(uuid)) {
            val region = Region(uuid, Identifier.parse(uuid), null, null)
            _regionsForRangingLocation[uuid] = region

            // Before initialize the region is only stored, and initialize starts it later.
            if (_isInit) {
                beaconManager.startRangingBeaconsInRegion(region)
            }
        }

        // Later callbacks are ignored, so every ranging region reports to the first caller's
        // callback.
        if(_detectedCallback == null) {
            _detectedCallback = detectedCallback
        }

        // The interval is shared: the latest registration replaces it for every region.
        if(_interval != interval) {
            _interval = interval
        }
    }

    @Throws(RemoteException::class)
    fun unRegisterRangingBeacons(uuid: String, major: Int, minor: Int) {
        Log.d(TAG, "Unregister beacon ranginging location " + uuid)
        if (_regionsForRangingLocation.containsKey(uuid)) {
            val region = Region(uuid, Identifier.parse(uuid), null, null)
            beaconManager.stopRangingBeaconsInRegion(region);
            _regionsForRangingLocation.remove(uuid);
        }
    }


    @Throws(RemoteException::class)
    fun registerBeacons(uuid: String, major: Int, minor: Int) {
        Log.d(TAG, "Register beacon location " + uuid)

        // Keyed by uuid alone, so registering the same uuid again with another major or minor
        // starts no new monitoring.
        if (!_regionsForLocation.containsKey(uuid)) {
            val region = Region(uuid, Identifier.parse(uuid), Identifier.parse(major.toString()), Identifier.parse(minor.toString()))
            beaconManager.startMonitoringBeaconsInRegion(region)
            _regionsForLocation[uuid] = region
        }
    }


    @Throws(RemoteException::class)
    fun unRegisterBeacons(uuid: String, major: Int, minor: Int) {
        Log.d(TAG, "unRegister beacon location " + uuid)
        // The region to stop is rebuilt from the major and minor given here, not read from
        // _regionsForLocation. The entry for uuid is then removed.
        if (_regionsForLocation.containsKey(uuid)) {
            val region = Region(uuid, Identifier.parse(uuid), Identifier.parse(major.toString()), Identifier.parse(minor.toString()))
            beaconManager.stopMonitoringBeaconsInRegion(region)
            _regionsForLocation.remove(uuid);
        }
    }


}
