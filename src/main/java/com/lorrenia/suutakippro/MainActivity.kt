/*
 * Connects the Flutter engine to native reminder scheduling, battery-optimisation helpers and the
 * voice channel, and passes voice intakes that arrive by intent on to Dart. FlutterActivity's
 * onCreate builds the engine and calls configureFlutterEngine, which registers one Kotlin handler
 * per channel name on the engine's messenger. onCreate also enqueues the periodic notification
 * health check. Both onCreate and onNewIntent then send the current intent through
 * handleVoiceCommand, so a command reaches Dart on a cold start and while the activity is already
 * running.
 */
package com.lorrenia.suutakippro

import android.content.Intent
import android.os.Bundle
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.lorrenia.NotificationWorker
import com.lorrenia.android.BatteryOptHelper
import com.lorrenia.android.NativeNotifManager
import com.lorrenia.android.VoiceAssistantChannel
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.TimeUnit

/**
 * The app's Flutter screen. It joins the native parts to the Dart side through method channels and
 * hands voice intakes from VoiceAssistantActivity on to Dart.
 */
class MainActivity : FlutterActivity() {

    /**
     * Null until configureFlutterEngine runs; the safe call in handleVoiceCommand drops an intent
     * that arrives before then instead of failing.
     */
    private var voiceAssistantChannel: VoiceAssistantChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        voiceAssistantChannel = VoiceAssistantChannel(this, flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        val notifManager = NativeNotifManager(this)
        // Arguments come as a Map of named values; ids are read as Int and the flags as Boolean.
        MethodChannel(messenger, "native_notifications").setMethodCallHandler { call, result ->
            val args = call.arguments as? Map<*, *>
            when (call.method) {
                "scheduleNotification" -> {
                    notifManager.scheduleNotification(
                        args!!["notificationId"] as Int,
                        args["title"] as String,
                        args["message"] as String,
                        (args["triggerAtMillis"] as Number).toLong(),
                        args["soundEnabled"] as Boolean,
                        args["vibrationEnabled"] as Boolean
                    )
                    // Replies with no value once scheduling has returned; Dart learns only that
                    // the call finished.
                    result.success(null)
                }
                "cancelNotification" -> {
                    notifManager.cancelNotification(args!!["notificationId"] as Int)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        // Two methods return a value at once; the other two launch or request something and then
        // reply null.
        MethodChannel(messenger, "battery_optimization").setMethodCallHandler { call, result ->
            when (call.method) {
                "isBatteryOptimizationDisabled" -> result.success(BatteryOptHelper.isBatteryOptimizationDisabled(this))
                "requestIgnoreBatteryOptimization" -> {
                    BatteryOptHelper.requestIgnoreBatteryOptimization(this)
                    result.success(null)
                }
                "openBatterySettings" -> {
                    BatteryOptHelper.openBatterySettings(this)
                    result.success(null)
                }
                "getBatteryInstructions" -> result.success(BatteryOptHelper.getBatteryInstructions())
                "isAggressiveOemDevice" -> result.success(BatteryOptHelper.isAggressiveOemDevice())
                else -> result.notImplemented()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come first: it creates the engine and runs configureFlutterEngine, so
        // voiceAssistantChannel exists before handleVoiceCommand below reads it.
        super.onCreate(savedInstanceState)
        // KEEP: a restart of the app leaves the queued health check as it is.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "notification_health_check",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<NotificationWorker>(15, TimeUnit.MINUTES).build()
        )
        handleVoiceCommand(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so a later getIntent returns this command rather than the
        // one the activity was launched with.
        setIntent(intent)
        handleVoiceCommand(intent)
    }

    /**
     * VoiceAssistantActivity has already stored the intake, so its id goes along and nothing is
     * stored again.
     */
    private fun handleVoiceCommand(intent: Intent) {
        // Launcher intents and notification taps, which carry no amount, stop here; only voice
        // commands go on.
        if (!intent.hasExtra("voice_command_amount")) return
        // Repacks the voice_command_ extras under the plain names of a com.lorrenia.ADD_WATER
        // intent before handing it to the channel.
        voiceAssistantChannel?.handleAddWaterIntent(Intent("com.lorrenia.ADD_WATER").apply {
            // The hasExtra check above ensures the extra is present, so the 0 default is used only
            // when the stored value is not an Int.
            putExtra("amount", intent.getIntExtra("voice_command_amount", 0))
            putExtra("source", intent.getStringExtra("voice_command_source"))
            putExtra("beverageId", intent.getStringExtra("voice_command_beverage_id"))
            // The tests show Dart receives this as intakeId, and a successful reply marks that
            // stored entry synced and takes it off pending_sync.
            putExtra("intake_id", intent.getStringExtra("voice_command_intake_id"))
        })
    }
}
