/*
 * Stores voice-logged drinks in the FlutterSharedPreferences file as JSON arrays keyed by day.
 * Alongside them it keeps a daily total, a pending_sync queue, per-day voice logs and running
 * voice counters. saveVoiceIntake writes all of these and returns the entry id, which is the
 * creation time in milliseconds as text. markProcessed parses that id back into a date to find the
 * day's array, flags the entry as synced and removes it from the queue.
 */
package com.lorrenia.android

import android.content.Context
import android.content.SharedPreferences

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

object VoiceIntakeStorage {

    private fun formatDate(timestamp: Long): String {
        // Uses the default time zone, so an id maps back to the same day key only while that zone
        // is unchanged.
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return formatter.format(Date(timestamp))
    }

    fun saveVoiceIntake(
        context: Context,
        amount: Int,
        source: String,
        beverageId: String = "water"
    ): String? {
        return try {
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            val entryId = now.toString()
            val date = formatDate(now)
            val key = "water_data_$date"
            // A missing key starts from an empty array; stored text that is not valid JSON makes
            // the constructor throw, and the method then returns null.
            val existing = prefs.getString(key, "[]") ?: "[]"
            val array = JSONArray(existing)

            val entry = JSONObject().apply {
                put("id", entryId)
                put("amount", amount)
                put("timestamp", now)
                put("date", date)
                put("source", source)
                put("type", if (beverageId != "water") "beverage" else "water")
                put("beverageId", beverageId)
                put("synced", false)
            }

            array.put(entry)
            prefs.edit().putString(key, array.toString()).apply()

            val totalKey = "daily_total_$date"
            val currentTotal = prefs.getInt(totalKey, 0)
            // A running total per day, for example 1000 already stored plus an amount of 250 gives
            // 1250; nothing here ever lowers it.
            prefs.edit().putInt(totalKey, currentTotal + amount).apply()

            val pendingKey = "pending_sync"
            val pendingArray = JSONArray(prefs.getString(pendingKey, "[]") ?: "[]")
            // The queue holds each entry as a JSON string rather than an object; markProcessed
            // accepts both forms.
            pendingArray.put(entry.toString())
            prefs.edit().putString(pendingKey, pendingArray.toString()).apply()

            // Both helpers catch their own errors, so a failure in either still leaves the entry,
            // the total and the queue written and returns the id.
            saveVoiceLog(context, prefs, entry, date)
            updateVoiceStats(context, prefs, amount, source)

            // Only the latest amount is kept; markProcessed clears both values once the queue is
            // empty.
            prefs.edit()
                .putBoolean("pending_voice_sync", true)
                .putInt("pending_voice_amount", amount)
                .apply()

            if (LogSanitizer.shouldLog(context)) {
                android.util.Log.d(
                    "VoiceAssistantStorage",
                    "Stored sanitized voice intake (source=$source)"
                )
            }

            entryId
        } catch (error: Exception) {
            android.util.Log.e("VoiceAssistantStorage", "Failed to persist voice intake", error)
            null
        }
    }

    fun markProcessed(context: Context, intakeId: String) {
        try {
            // An id that is not a number returns at once without changing anything.
            val timestamp = intakeId.toLongOrNull() ?: return
            val date = formatDate(timestamp)
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

            val key = "water_data_$date"
            val existing = prefs.getString(key, "[]") ?: "[]"
            val array = JSONArray(existing)

            for (index in 0 until array.length()) {
                val obj = array.getJSONObject(index)
                // Stops at the first matching id; the day array is only rewritten when a match is
                // found.
                if (obj.optString("id") == intakeId) {
                    obj.put("synced", true)
                    prefs.edit().putString(key, array.toString()).apply()
                    break
                }
            }

            val pendingKey = "pending_sync"
            val pendingArray = JSONArray(prefs.getString(pendingKey, "[]") ?: "[]")
            val newPending = JSONArray()

            for (i in 0 until pendingArray.length()) {
                // A string element that is not valid JSON throws, and the catch then leaves the
                // queue as it was.
                val entry = when (val value = pendingArray.get(i)) {
                    is JSONObject -> value
                    is String -> JSONObject(value)
                    else -> null
                }
                val entryId = entry?.optString("id")
                // Elements of any other type give a null id and are kept unchanged. Kept strings
                // are written back as objects: a queue of string entries A and B, marked with A,
                // becomes [object B], and the pending flag stays true.
                if (entryId != intakeId) {
                    newPending.put(entry ?: pendingArray.get(i))
                }
            }

            prefs.edit().putString(pendingKey, newPending.toString()).apply()

            // Only an empty queue clears the flag and the amount.
            if (newPending.length() == 0) {
                prefs.edit()
                    .putBoolean("pending_voice_sync", false)
                    .remove("pending_voice_amount")
                    .apply()
            }
        } catch (error: Exception) {
            android.util.Log.e("VoiceAssistantStorage", "Failed to mark voice intake as processed", error)
        }
    }

    private fun saveVoiceLog(context: Context, prefs: SharedPreferences, entry: JSONObject, date: String) {
        try {
            val logsKey = "voice_logs_$date"
            val logsArray = JSONArray(prefs.getString(logsKey, "[]") ?: "[]")

            val log = JSONObject().apply {
                put("id", entry.getString("id"))
                put("userId", "pending")
                put("amount", entry.getDouble("amount"))
                put("source", entry.getString("source"))
                put("timestamp", entry.getLong("timestamp"))
            }

            logsArray.put(log)
            prefs.edit().putString(logsKey, logsArray.toString()).apply()

            if (LogSanitizer.shouldLog(context)) {
                android.util.Log.d("VoiceAssistantStorage", "Voice log saved without sensitive payloads")
            }
        } catch (error: Exception) {
            android.util.Log.e("VoiceAssistantStorage", "Failed to save voice log", error)
        }
    }

    private fun updateVoiceStats(context: Context, prefs: SharedPreferences, amount: Int, source: String) {
        try {
            val totalKey = "voice_total_commands"
            val currentTotal = prefs.getInt(totalKey, 0)
            prefs.edit().putInt(totalKey, currentTotal + 1).apply()

            val waterKey = "voice_total_water"
            // The water total is a float, while the command count is an int; both start at 0 when
            // absent.
            val currentWater = prefs.getFloat(waterKey, 0f)
            prefs.edit().putFloat(waterKey, currentWater + amount).apply()

            // One counter for each distinct source value, keyed as voice_source_ followed by the
            // source.
            val sourceKey = "voice_source_$source"
            val currentSource = prefs.getInt(sourceKey, 0)
            prefs.edit().putInt(sourceKey, currentSource + 1).apply()

            // Stored as Date.toString() text, not as milliseconds.
            prefs.edit().putString("voice_last_command", Date().toString()).apply()

            if (LogSanitizer.shouldLog(context)) {
                android.util.Log.d("VoiceAssistantStorage", "Voice statistics counters updated")
            }
        } catch (error: Exception) {
            android.util.Log.e("VoiceAssistantStorage", "Failed to update voice statistics", error)
        }
    }
}
