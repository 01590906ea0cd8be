/*
 * Runs from the requests that NotificationBootReceiver enqueues and only marks notifications for
 * rescheduling, leaving the reschedule itself to whatever reads the flag. When the
 * "flutter.notification_settings.json" key exists in the "flutter.notification_settings" store, it
 * writes needs_reschedule, the event name and the timestamp there.
 */
package com.lorrenia

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Worker that runs after device boot or time changes and flags notifications for rescheduling
 */
class NotificationRescheduleWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {
    
    companion object {
        private const val TAG = "NotificationRescheduleWorker"
    }
    
    override fun doWork(): Result {
        // Missing input falls back to "unknown" and the current time, so a request without data
        // still runs.
        val event = inputData.getString("event") ?: "unknown"
        val timestamp = inputData.getLong("timestamp", System.currentTimeMillis())
        
        Log.d(TAG, "🔄 Starting reschedule work for event: $event at $timestamp")
        
        return try {
            // Check if we have persisted notifications to reschedule
            val prefs = applicationContext.getSharedPreferences("flutter.notification_settings", Context.MODE_PRIVATE)
            val hasPersistedNotifications = prefs.contains("flutter.notification_settings.json")
            
            if (!hasPersistedNotifications) {
                Log.w(TAG, "⚠️ No persisted notification settings found, skipping reschedule")
                // With no saved settings there is nothing to reschedule, and returning success
                // stops WorkManager from repeating the request.
                return Result.success()
            }
            
            // Set a flag to indicate Flutter needs to reschedule
            prefs.edit()
                .putBoolean("needs_reschedule", true)
                .putString("reschedule_reason", event)
                .putLong("reschedule_timestamp", timestamp)
                .apply()
            
            Log.i(TAG, "✅ Reschedule flag set successfully for event: $event")
            
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error in reschedule worker: ${e.message}", e)
            // Failure, not retry, so WorkManager does not rerun this request.
            Result.failure()
        }
    }
}
