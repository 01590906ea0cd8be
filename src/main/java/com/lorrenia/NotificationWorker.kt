package com.lorrenia

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.lorrenia.android.BatteryOptHelper

/**
 * Lightweight Notification Health Worker
 * 
 * Purpose: Periodic check for notification system health
 * - Verifies battery optimization settings
 * - Detects aggressive OEM devices
 * - Self-heal: Sets flag if notification issues detected
 */
class NotificationWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    override fun doWork(): Result {
        return try {
            Log.d("NotificationWorker", "⏰ NotificationWorker çalıştı — bildirim durumu kontrol ediliyor")
            
            val isBatteryOk = BatteryOptHelper.isBatteryOptimizationDisabled(applicationContext)
            
            // If battery optimization enabled AND aggressive OEM detected
            if (!isBatteryOk && BatteryOptHelper.isAggressiveOemDevice()) {
                Log.w("NotificationWorker", "⚠️ Aggressive OEM + pil optimizasyonu AÇIK: ${Build.MANUFACTURER}")
                Log.w("NotificationWorker", "📋 ${BatteryOptHelper.getBatteryInstructions()}")
                
                // Set flag so Flutter can detect notification health issue
                val prefs = applicationContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                // This worker only ever sets the flag to true; it is never cleared here.
                prefs.edit().putBoolean("flutter.notification_reschedule_needed", true).apply()
                Log.d("NotificationWorker", "🔔 Yeniden planlama flag'i set edildi")
            } else {
                Log.d("NotificationWorker", "✅ Bildirim sistemi sağlıklı görünüyor")
            }
            
            Result.success()
        } catch (e: Exception) {
            Log.e("NotificationWorker", "❌ NotificationWorker hatası: ${e.message}", e)
            // Unlike the reschedule worker, errors return retry(), so WorkManager runs it again
            // with backoff.
            Result.retry()
        }
    }
}
