/*
 * Bridges a Flutter method channel to Android dynamic shortcuts that let a voice assistant log
 * water intake. Calls from Dart store the glass amount, command, action id and query pattern in
 * private SharedPreferences, and push or remove a shortcut built from them. The update calls
 * repost the shortcut only while the enabled flag is set. In the other direction,
 * handleAddWaterIntent stores an incoming intent through VoiceIntakeStorage and forwards it to
 * Dart as addWaterFromVoice. The entry is marked processed once Dart acknowledges it.
 */
package com.lorrenia.android

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat

import com.lorrenia.VoiceAssistantActivity

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.Locale

class VoiceAssistantChannel(
    private val context: Context,
    flutterEngine: FlutterEngine
) : MethodChannel.MethodCallHandler {

    /**
     * One channel serves both directions: Dart calls arrive through onMethodCall, and
     * handleAddWaterIntent calls back into Dart on the same channel.
     */
    private val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "voice_assistant_channel")
    private val prefs = context.getSharedPreferences("voice_assistant_prefs", Context.MODE_PRIVATE)

    init {
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setupGoogleAssistant" -> {
                // A non-map argument throws here, before setupGoogleAssistant's try block; missing
                // or mistyped keys throw inside that block and come back to Dart as SETUP_ERROR.
                setupGoogleAssistant(call.arguments as Map<String, Any>, result)
            }
            "updateCommand" -> {
                // This branch and the next have no try block, so a missing or mistyped key throws
                // out of onMethodCall before result.success is sent.
                updateCommand((call.arguments as Map<String, Any>)["command"] as String)
                result.success(null)
            }
            "updateGlassAmount" -> {
                updateGlassAmount((call.arguments as Map<String, Any>)["amount"] as Int)
                result.success(null)
            }
            "disableGoogleAssistant" -> {
                disableGoogleAssistant(result)
            }
            "voiceCommandSuccess" -> {
                // The as? casts mean a missing map or intakeId simply skips the marking, and
                // success is still reported to Dart.
                val data = call.arguments as? Map<*, *>
                val intakeId = data?.get("intakeId") as? String
                if (intakeId != null) {
                    VoiceIntakeStorage.markProcessed(context, intakeId)
                }
                result.success(null)
            }
            "voiceCommandError" -> {
                // Dart's error is acknowledged but nothing is changed, so the entry stays in
                // pending_sync.
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun setupGoogleAssistant(args: Map<String, Any>, result: MethodChannel.Result) {
        try {
            val glassAmount = args["glassAmount"] as Int
            val voiceCommand = args["command"] as String
            val actionId = args["actionId"] as String
            val queryPattern = args["queryPattern"] as String

            prefs.edit().apply {
                putInt("glass_amount", glassAmount)
                putString("voice_command", voiceCommand)
                putString("action_id", actionId)
                putString("query_pattern", queryPattern)
                putBoolean("enabled", true)
                apply()
            }

            postAddWaterShortcut(glassAmount, voiceCommand, actionId, queryPattern)

            result.success(null)
        } catch (e: Exception) {
            result.error("SETUP_ERROR", e.message, null)
        }
    }

    private fun updateCommand(command: String) {
        prefs.edit().putString("voice_command", command).apply()
        
        // Update Google Assistant if enabled
        if (prefs.getBoolean("enabled", false)) {
            val glassAmount = prefs.getInt("glass_amount", 250)
            val actionId = prefs.getString("action_id", "add_water_intake") ?: "add_water_intake"
            // The new command serves as both label and query pattern, but the stored query_pattern
            // is not updated, so a later updateGlassAmount reposts with the older stored pattern.
            postAddWaterShortcut(glassAmount, command, actionId, command)
        }
    }

    private fun updateGlassAmount(amount: Int) {
        prefs.edit().putInt("glass_amount", amount).apply()
        
        // Update Google Assistant if enabled
        if (prefs.getBoolean("enabled", false)) {
            val command = prefs.getString("voice_command", "1 bardak su içtim") ?: "1 bardak su içtim"
            val actionId = prefs.getString("action_id", "add_water_intake") ?: "add_water_intake"
            val queryPattern = prefs.getString("query_pattern", command) ?: command
            postAddWaterShortcut(amount, command, actionId, queryPattern)
        }
    }

    private fun disableGoogleAssistant(result: MethodChannel.Result) {
        try {
            prefs.edit().putBoolean("enabled", false).apply()
            // Removes every dynamic shortcut of the app, not only the one with the stored action
            // id.
            removeAllShortcuts()
            result.success(null)
        } catch (e: Exception) {
            result.error("DISABLE_ERROR", e.message, null)
        }
    }

    private fun postAddWaterShortcut(amount: Int, title: String, actionId: String, queryPattern: String) {
        // Fixed Turkish and English phrases come first. Then title and queryPattern are added,
        // trimmed and lowercased, with blank ones skipped.
        val keywords = mutableListOf(
            "su ekle",
            "su içtim",
            "add water",
            "i drank water",
            "log water",
            "water intake"
        )
        listOf(title, queryPattern).forEach { value ->
            val normalized = value.trim().lowercase(Locale.getDefault())
            if (normalized.isNotEmpty()) {
                keywords += normalized
            }
        }

        val deepLink = Uri.Builder()
            .scheme("lorrenia")
            .authority("add-water")
            .appendQueryParameter("amount", amount.toString())
            .build()

        // Drops repeated phrases and keeps first-seen order, for example when title and
        // queryPattern are equal after normalizing, or when one equals a fixed phrase.
        val keywordList = keywords.distinct()

        val openActivityIntent = Intent(Intent.ACTION_VIEW, deepLink, context, VoiceAssistantActivity::class.java).apply {
            putExtra("amount", amount)
            putExtra("source", "google_assistant")
            putExtra("assistant", "google_assistant")
            putExtra("query", queryPattern)
        }

        // actionId is the shortcut id, so pushing again with the same id replaces the earlier
        // shortcut rather than adding another.
        val shortcut = ShortcutInfoCompat.Builder(context, actionId)
            .setShortLabel(title)
            .setLongLabel("Su ekle: ${amount} ml")
            .setCategories(setOf("com.lorrenia.voice.ADD_WATER"))
            .setLongLived(true)
            .setIntent(openActivityIntent)
            .addCapabilityBinding("com.lorrenia.ADD_WATER")
            .addCapabilityBinding("com.lorrenia.ADD_WATER", "amount", listOf(amount.toString()))
            .addCapabilityBinding("actions.intent.OPEN_APP_FEATURE", "feature", keywordList)
            .addCapabilityBinding("actions.intent.RECORD_FOOD_OBSERVATION", "foodObservation.aboutFood.name", keywordList)
            .build()

        // Adds or updates the shortcut by id; when the per-app limit is reached, the system may
        // drop the oldest dynamic shortcut.
        ShortcutManagerCompat.pushDynamicShortcut(context, shortcut)
    }

    fun handleAddWaterIntent(intent: Intent) {
        // Intents with any other action are ignored without a log.
        if (intent.action == "com.lorrenia.ADD_WATER") {
            // Without an amount extra the stored glass amount is used, and 250 when none is
            // stored.
            val amount = intent.getIntExtra("amount", prefs.getInt("glass_amount", 250))
            val source = intent.getStringExtra("source") ?: "google_assistant"
            val beverageId = intent.getStringExtra("beverageId") ?: "water"
            // An intake_id extra means the entry is already stored, so no second copy is saved;
            // otherwise a new entry is written and its id is used. If saving fails, the current
            // time becomes the id, which matches no stored entry, so markProcessed later finds
            // nothing to mark.
            val intakeId = intent.getStringExtra("intake_id")
                ?: VoiceIntakeStorage.saveVoiceIntake(context, amount, source, beverageId)
                ?: System.currentTimeMillis().toString()
            
            val data = mapOf(
                "amount" to amount,
                "source" to source,
                "intakeId" to intakeId,
                "beverageId" to beverageId
            )
            
            // Send data to Flutter
            channel.invokeMethod("addWaterFromVoice", data, object : MethodChannel.Result {
                // Only a success reply marks the entry processed; after an error or notImplemented
                // it stays in pending_sync.
                override fun success(result: Any?) {
                    VoiceIntakeStorage.markProcessed(context, intakeId)
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    android.util.Log.e("VoiceAssistant", "Error delivering voice command: $errorCode $errorMessage")
                }

                override fun notImplemented() {
                    android.util.Log.w("VoiceAssistant", "addWaterFromVoice not implemented on Flutter side")
                }
            })
        }
    }

    private fun removeAllShortcuts() {
        ShortcutManagerCompat.removeAllDynamicShortcuts(context)
    }
}
