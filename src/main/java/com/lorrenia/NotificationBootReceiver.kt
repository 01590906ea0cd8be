/*
 * Turns boot, package-replaced, clock and time zone broadcasts into a one-time WorkManager request
 * for NotificationRescheduleWorker. onReceive maps each action to a handler, and every handler
 * ends in enqueueRescheduleWork, which tags the request with the event name and the enqueue time.
 * Only the boot path also saves the current time to the "notification_boot_prefs" store.
 */
package com.lorrenia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

/**
 * BroadcastReceiver to handle boot and system time changes
 * Triggers notification reschedule via WorkManager when device boots or time changes
 */
class NotificationBootReceiver : BroadcastReceiver() {
    
    companion object {
        private const val TAG = "NotificationBootReceiver"
    }
    
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context or intent, or an intent with no action, ends the call without enqueuing
        // work.
        if (context == null || intent == null) return
        
        val action = intent.action ?: return
        
        Log.d(TAG, "📱 Received broadcast: $action")
        
        when (action) {
            // Boot, quick-boot and package-replaced share one path; any action not listed here
            // falls through the when and is ignored.
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                handleBootCompleted(context)
            }
            Intent.ACTION_TIME_CHANGED -> {
                handleTimeChanged(context)
            }
            Intent.ACTION_TIMEZONE_CHANGED -> {
                handleTimezoneChanged(context)
            }
        }
    }
    
    fun handleBootCompleted(context: Context) {
        Log.i(TAG, "✅ Boot completed - scheduling notification reschedule")
        
        // Update SharedPreferences to track boot time
        val prefs = context.getSharedPreferences("notification_boot_prefs", Context.MODE_PRIVATE)
        prefs.edit()
            .putLong("last_boot_time", System.currentTimeMillis())
            .apply()
        
        // Enqueue work to reschedule notifications
        enqueueRescheduleWork(context, "onBootCompleted")
    }
    
    fun handleTimeChanged(context: Context) {
        Log.i(TAG, "⏰ Time changed - rescheduling notifications")
        enqueueRescheduleWork(context, "onTimeChanged")
    }
    
    fun handleTimezoneChanged(context: Context) {
        Log.i(TAG, "🌐 Timezone changed - rescheduling notifications")
        enqueueRescheduleWork(context, "onTimezoneChanged")
    }
    
    /**
     * Each call enqueues a new unnamed request, so two broadcasts in quick succession give two
     * worker runs rather than one replacing the other.
     */
    fun enqueueRescheduleWork(context: Context, event: String) {
        try {
            // Create work request for the reschedule worker
            val workRequest = OneTimeWorkRequestBuilder<NotificationRescheduleWorker>()
                .setInputData(
                    Data.Builder()
                        .putString("event", event)
                        .putLong("timestamp", System.currentTimeMillis())
                        .build()
                )
                .build()
            
            // Enqueue the work
            WorkManager.getInstance(context).enqueue(workRequest)
            
            Log.d(TAG, "📦 WorkManager task enqueued for event: $event")
        } catch (e: Exception) {
            // Any exception from building or enqueuing is logged and swallowed, so the broadcast
            // finishes normally and no work runs for that event.
            Log.e(TAG, "❌ Failed to trigger Flutter callback: ${e.message}", e)
        }
    }
}
