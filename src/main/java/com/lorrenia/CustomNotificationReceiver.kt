package com.lorrenia

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * Custom Notification Receiver - Fully standalone notification display
 */
class CustomNotificationReceiver : BroadcastReceiver() {
    
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("CustomNotifReceiver", "🔔 Notification receiver triggered!")
        
        // Any exception is logged and swallowed, so a bad extra or a notification failure never
        // crashes the receiver. A missing notification_id falls back to 0, so such calls all share
        // one notification slot.
        try {
            // Extract intent parameters
            val notificationId = intent.getIntExtra("notification_id", 0)
            val title = intent.getStringExtra("title") ?: "Su İçme Zamanı!"
            val message = intent.getStringExtra("message") ?: "Hedefinize ulaşmak için su içmeyi unutmayın!"
            val soundEnabled = intent.getBooleanExtra("sound_enabled", true)
            val vibrationEnabled = intent.getBooleanExtra("vibration_enabled", true)
            
            Log.d("CustomNotifReceiver", "Showing notification: id=$notificationId, title=$title")
            
            // Show notification using native Android API
            showNotification(context, notificationId, title, message, soundEnabled, vibrationEnabled)
            
        } catch (e: Exception) {
            Log.e("CustomNotifReceiver", "❌ Error showing notification: ${e.message}", e)
        }
    }
    
    fun showNotification(
        context: Context,
        notificationId: Int,
        title: String,
        message: String,
        soundEnabled: Boolean,
        vibrationEnabled: Boolean
    ) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // Create notification channel (Android 8.0+)
        val soundUri = Uri.parse("android.resource://${context.packageName}/raw/water_reminder")
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
            
        // Android fixes a channel's sound and vibration on first creation. Later calls with the
        // same id keep those settings, whatever soundEnabled and vibrationEnabled say then.
        val channel = NotificationChannel(
            "suu_water_reminders",
            "Su Hatırlatıcıları",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Su içme hatırlatmaları"
            enableVibration(vibrationEnabled)
            if (soundEnabled) {
                setSound(soundUri, audioAttributes)
            } else {
                setSound(null, null)
            }
        }
        
        // Creating an existing channel again does not reset its sound or vibration.
        notificationManager.createNotificationChannel(channel)
        
        // Create intent to open app's main activity when notification is tapped
        val launchIntent = Intent(context, com.lorrenia.suutakippro.MainActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a receiver context. CLEAR_TOP reuses
            // an existing MainActivity instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Add extra to indicate this was opened from notification
            putExtra("from_notification", true)
        }
        
        // notificationId is the request code, so each id gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras of one already held for that id. FLAG_IMMUTABLE
        // is required when targeting Android 12+.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // Build notification with explicit sound
        // The channel id must match the channel created above. From Android 8.0, the channel's
        // sound and importance apply instead of the builder's sound, priority and defaults.
        val builder = NotificationCompat.Builder(context, "suu_water_reminders")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setContentIntent(pendingIntent) // Add click action
            .setAutoCancel(true)
            
        // Only add sound if enabled
        if (soundEnabled) {
            builder.setSound(soundUri) // Explicitly set sound URI
        }
        
        // Add vibration
        if (vibrationEnabled) {
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
        }
        
        val notification = builder.build()
        // Posting again with the same notificationId replaces the notification already shown.
        notificationManager.notify(notificationId, notification)
        
        Log.d("CustomNotifReceiver", "✅ Notification shown successfully: id=$notificationId")
    }
}
