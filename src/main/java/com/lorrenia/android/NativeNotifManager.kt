/*
 * Schedules and cancels one-shot alarms that later broadcast to CustomNotificationReceiver,
 * carrying the notification text and its sound and vibration flags. Each alarm is keyed by its
 * notificationId, which is used as the PendingIntent request code. cancelNotification therefore
 * only reaches an alarm when given the same id that scheduleNotification used.
 */
package com.lorrenia.android

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import com.lorrenia.CustomNotificationReceiver

/**
 * Native Android notification manager
 * Handles scheduling and canceling of alarms using AlarmManager
 */
class NativeNotifManager(context: Context) {
    
    private val appContext: Context = context
    private val alarmManager: AlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    
    /**
     * Schedule a notification using AlarmManager
     */
    fun scheduleNotification(
        notificationId: Int,
        title: String,
        message: String,
        triggerAtMillis: Long,
        soundEnabled: Boolean,
        vibrationEnabled: Boolean,
    ) {
        try {
            Log.d(TAG, "📅 Scheduling notification: id=$notificationId, time=$triggerAtMillis")
            
            val intent = Intent(appContext, CustomNotificationReceiver::class.java).apply {
                putExtra("notification_id", notificationId)
                putExtra("title", title)
                putExtra("message", message)
                putExtra("sound_enabled", soundEnabled)
                putExtra("vibration_enabled", vibrationEnabled)
            }
            
            // Alarms with different ids stay apart. Scheduling again with an id already in use
            // updates that PendingIntent's extras through FLAG_UPDATE_CURRENT, and the new set
            // call replaces the time. Apps targeting recent Android versions must give a
            // mutability flag.
            val pendingIntent = PendingIntent.getBroadcast(
                appContext,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            // RTC_WAKEUP takes wall-clock milliseconds and wakes the device; the allow-while-idle
            // variant can fire in Doze, but its timing is not guaranteed exact.
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAtMillis,
                pendingIntent
            )
            
            Log.d(TAG, "✅ Notification scheduled successfully: id=$notificationId")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error scheduling notification: ${e.message}", e)
        }
    }
    
    /**
     * Cancel a scheduled notification
     */
    fun cancelNotification(notificationId: Int) {
        try {
            // No extras are needed here, because PendingIntent matching ignores extras; the
            // receiver class plus the request code still match the alarm scheduled with this id.
            val intent = Intent(appContext, CustomNotificationReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(
                appContext,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            // Removes the alarm from AlarmManager, then cancels the PendingIntent itself so it can
            // no longer be sent.
            alarmManager.cancel(pendingIntent)
            pendingIntent.cancel()
            
            Log.d(TAG, "✅ Notification cancelled: id=$notificationId")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error cancelling notification: ${e.message}", e)
        }
    }
    
    companion object {
        private const val TAG = "NativeNotifManager"
    }
}
