/*
 * Android service that starts BeaconService and runs MIBService.render when it is created. On
 * every start command, it replaces MIBContext.productKeys with the intent's map, or with an empty
 * map when the extra is missing. START_STICKY asks the system to restart it after it is killed.
 */
package com.zenralor.microbot

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

class MicroBotService : Service() {

    override fun onBind(intent: Intent?): IBinder? { return null }
    override fun onCreate() {
        startService(Intent(this.applicationContext, BeaconService::class.java))

        MIBService.render(this)

        Log.d(TAG, "Initialized MicroBot Service")
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "Started MicroBot Service")

        @Suppress("UNCHECKED_CAST")
        MIBContext.productKeys = intent?.getSerializableExtra("productKeys") as? HashMap<String, String> ?: HashMap<String, String>()

        return START_STICKY
    }

    companion object {
        const val TAG = "MicroBot Service"
    }
}
