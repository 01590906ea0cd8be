/*
 * Records a water intake in the background when started with the ACTION_ADD_WATER action, then
 * stops itself; any other action only logs. Missing extras fall back to 250 ml and the source
 * "google_assistant".
 */
package com.lorrenia

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.lorrenia.android.VoiceIntakeStorage

class WaterBackgroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("WaterBackgroundService", "onStartCommand called with action: ${intent?.action}")
        if (intent?.action == "com.lorrenia.ACTION_ADD_WATER") {
            // This default of 250 is fixed and does not read the glass size preference.
            val amount = intent.getIntExtra("amount", 250)
            val source = intent.getStringExtra("source") ?: "google_assistant"
            if (isDebuggable()) {
                Log.d("WaterBackgroundService", "Processing background voice intake request")
            }
            saveIntake(amount, source)
        }
        // stopSelf(startId) stops the service only if no newer start has arrived, and
        // START_NOT_STICKY keeps the system from restarting it after it is killed.
        stopSelf(startId)
        return Service.START_NOT_STICKY
    }

    fun saveIntake(amount: Int, source: String): String {
        val storedId = VoiceIntakeStorage.saveVoiceIntake(applicationContext, amount, source)
        // A current-time id stands in when storage returns null.
        return storedId ?: System.currentTimeMillis().toString()
    }

    private fun isDebuggable(): Boolean {
        return (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }
}
