/*
 * Turns a voice-assistant intent into a recorded water intake and opens the main screen with it.
 * handleIntent picks a fallback source name from the action, and processIntent gathers the query
 * text, source and language. resolveAmount then tries a fixed chain of places for a millilitre
 * amount and falls back to the stored glass size. launchMainWithIntake saves the intake through
 * VoiceIntakeStorage and starts MainActivity. The activity has no UI: each creation or new intent
 * is handled and the activity finishes at once. The glass size preference (default 250) drives the
 * conversion of glass or cup counts and of small numbers with no unit.
 */
package com.lorrenia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import com.lorrenia.suutakippro.MainActivity
import com.lorrenia.android.VoiceIntakeStorage
import java.util.Locale
import kotlin.math.roundToInt

class VoiceAssistantActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
        // The activity finishes right after handling the intent, and overridePendingTransition(0,
        // 0) suppresses the open and close animation so nothing flashes on screen.
        finish()
        overridePendingTransition(0, 0)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newest intent instead of the one the
        // activity was created with.
        setIntent(intent)
        handleIntent(intent)
        finish()
        overridePendingTransition(0, 0)
    }

    fun handleIntent(intent: Intent?) {
        if (intent == null) {
            Log.w("VoiceAssistantActivity", "Voice intent is null")
            return
        }

        // ACTION_VIEW is credited to "gemini" and the custom ADD_WATER action to
        // "google_assistant". Any other action is accepted only if it carries an "amount" extra.
        when (intent.action) {
            Intent.ACTION_VIEW -> processIntent(intent, "gemini")
            "com.lorrenia.ADD_WATER" -> processIntent(intent, "google_assistant")
            else -> {
                if (intent.hasExtra("amount")) {
                    processIntent(intent, "gemini")
                } else {
                    Log.w("VoiceAssistantActivity", "Unsupported voice intent action: ${intent.action}")
                }
            }
        }
    }

    fun processIntent(intent: Intent, fallbackSource: String) {
        val query = extractQuery(intent)
        val resolvedAmount = resolveAmount(intent, query)
        val source = intent.getStringExtra("source")
            ?: intent.getStringExtra("assistant")
            ?: fallbackSource
        // A source extra that is present but blank would otherwise pass through the elvis chain,
        // so it is replaced by the fallback here.
        val normalizedSource = if (source.isNotBlank()) source else fallbackSource
        val languageCode = intent.getStringExtra("android.intent.extra.LANGUAGE") ?: Locale.getDefault().language

        // Only debuggable builds log, and the message carries the action but no amount or query
        // text.
        if (isDebuggable()) {
            Log.d("VoiceAssistantActivity", "Processing sanitized voice command payload (action=${intent.action})")
        }

        launchMainWithIntake(resolvedAmount, normalizedSource, languageCode)
    }

    /**
     * The first source that yields a value wins, in this order: known or nested extras, the int
     * "amount" extra, a numeric "amount" with a "unit" extra, "amount" as text, the data URI's
     * amount and unit, the query text, and the URI's "query" parameter. If none yields a value,
     * the glass size is used. For example, "amount"=2 with no unit is caught by findAmountInExtras
     * and becomes 2 × 250 = 500.
     */
    fun resolveAmount(intent: Intent, query: String?): Int {
        val glassAmount = getGlassAmount()

        val parsedFromExtras = findAmountInExtras(intent, glassAmount)
        if (parsedFromExtras != null) {
            return parsedFromExtras
        }

        // getIntExtra returns -1 when the extra is absent or is not an Int, so only a positive Int
        // returns here.
        val amountIntExtra = intent.getIntExtra("amount", -1)
        if (amountIntExtra > 0) {
            return amountIntExtra
        }

        val amountDirect = when (val raw = intent.extras?.get("amount")) {
            is Number -> raw.toDouble()
            else -> null
        }

        amountDirect?.let {
            if (it > 0) {
                val converted = convertToMl(it, intent.extras?.getString("unit"), glassAmount)
                if (converted != null) {
                    return converted
                }
            }
        }

        // A String extra such as "300 ml" is read here through its text form.
        val amountString = intent.extras?.get("amount")?.toString()
        parseNumberWithUnit(amountString, intent.extras?.getString("unit"), glassAmount)?.let { return it }

        val dataAmount = intent.data?.getQueryParameter("amount")
        parseNumberWithUnit(dataAmount, intent.data?.getQueryParameter("unit"), glassAmount)?.let {
            return it
        }

        parseVolumeText(query, glassAmount)?.let { return it }
        parseVolumeText(intent.data?.getQueryParameter("query"), glassAmount)?.let { return it }

        return glassAmount
    }

    fun launchMainWithIntake(amount: Int, source: String, language: String?, beverageId: String = "water") {
        // A non-positive amount falls back to one glass, for example a tiny value such as 0.001 ml
        // that rounds to 0.
        val safeAmount = if (amount > 0) amount else getGlassAmount()

        val saved = VoiceIntakeStorage.saveVoiceIntake(applicationContext, safeAmount, source, beverageId)
        // If storage returns null, the current time in milliseconds is used as the id, so
        // MainActivity still receives one.
        val intakeId = saved ?: System.currentTimeMillis().toString()

        val mainIntent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP finishes any activities above an existing MainActivity in its task, so the
            // intake lands on that screen.
            setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("voice_command_amount", safeAmount)
            putExtra("voice_command_source", source)
            putExtra("voice_command_intake_id", intakeId)
            putExtra("voice_command_beverage_id", beverageId)
        }
        startActivity(mainIntent)
    }

    /**
     * The first non-null extra in this fixed order is taken, and the data URI's "query" parameter
     * is read only when every extra is missing. An empty string extra still stops the chain.
     */
    fun extractQuery(intent: Intent): String? {
        val extraQuery = intent.getStringExtra(android.app.SearchManager.QUERY)
            ?: intent.getStringExtra(Intent.EXTRA_TEXT)
            ?: intent.getStringExtra(Intent.EXTRA_PROCESS_TEXT)
            ?: intent.getStringExtra(Intent.EXTRA_SUBJECT)
            ?: intent.getStringExtra("assistant_query")
            ?: intent.getStringExtra("google.assistant.extra.COMMAND")
            ?: intent.extras?.getString("fulfillmentText")
        if (extraQuery != null) return extraQuery
        return intent.data?.getQueryParameter("query")
    }

    fun parseAmountText(text: String?, glassAmount: Int): Int? = parseNumberWithUnit(text, null, glassAmount)

    fun parseNumberWithUnit(text: String?, unitHint: String?, glassAmount: Int): Int? {
        if (text.isNullOrBlank()) return null
        // Only the first number in the text counts, and a comma is read as a decimal point. "1,5
        // litre" yields 1.5, and the word after it is the unit when no hint is given.
        val numberMatch = Regex("(\\d+(?:[.,]\\d+)?)\\s*(\\p{L}*)").find(text)
        val value = numberMatch?.groupValues?.get(1)?.replace(',', '.')?.toDoubleOrNull() ?: return null
        // An empty word after the number counts as no unit, so "2" becomes 2 glasses (500 with a
        // 250 glass) while "300" stays 300.
        return convertToMl(value, unitHint ?: numberMatch.groupValues[2], glassAmount)
    }

    /**
     * The text is lowercased to match the lowercase patterns. The patterns are tried in a fixed
     * order: cup, litre, ounce, then millilitre. When a text names several units, the earlier
     * pattern's match wins.
     */
    fun parseVolumeText(text: String?, glassAmount: Int): Int? {
        if (text.isNullOrBlank()) return null
        val normalized = text.lowercase(Locale.getDefault())

        cupPattern.find(normalized)?.let { match ->
            val value = match.groupValues[1].replace(',', '.').toDoubleOrNull()
            if (value != null) {
                return (value * glassAmount).roundToInt()
            }
        }

        literPattern.find(normalized)?.let { match ->
            val value = match.groupValues[1].replace(',', '.').toDoubleOrNull()
            if (value != null) {
                // Litres convert directly, so "1,5 litre" gives 1.5 × 1000 = 1500.
                return (value * 1000).roundToInt()
            }
        }

        ouncePattern.find(normalized)?.let { match ->
            val value = match.groupValues[1].replace(',', '.').toDoubleOrNull()
            if (value != null) {
                return convertToMl(value, "ounce", glassAmount)
            }
        }

        mlPattern.find(normalized)?.let { match ->
            val value = match.groupValues[1].replace(',', '.').toDoubleOrNull()
            if (value != null) {
                return convertToMl(value, "ml", glassAmount)
            }
        }

        // As a last resort, the first run of two to four digits is taken as millilitres if it is
        // at least 50. "drink 300" gives 300, and "drink 20" gives null.
        val fallback = Regex("(\\d{2,4})").find(normalized)?.groupValues?.get(1)?.toIntOrNull()
        if (fallback != null && fallback >= 50) {
            return fallback
        }

        return null
    }

    /**
     * The extras are searched in three passes: the listed keys (as Bundles, Lists or scalar
     * values), then any Bundle extra, then generic amount keys. The top-level unit found from
     * unitKeys applies only to scalar values, because nested Bundles look up their own unit.
     */
    fun findAmountInExtras(intent: Intent, glassAmount: Int): Int? {
        val extras = intent.extras ?: return null

        val candidateKeys = listOf(
            "foodObservation.servingSize",
            "foodObservation.servingSize.amount",
            "foodObservation.servingSize.unit",
            "thing.quantity",
            "thing.amount",
            "thing.size",
            "drinkVolume",
            "drinkAmount",
            "hydration.amount",
            "hydration.volume"
        )
        val unitKeys = listOf("unit", "units", "measurementUnit", "drinkUnit")
        val fallbackUnit = findUnit(extras, unitKeys)

        for (key in candidateKeys) {
            if (!extras.containsKey(key)) continue
            val value = extras.get(key)
            when (value) {
                is Bundle -> findAmountInBundle(value, glassAmount)?.let { return it }
                is List<*> -> {
                    for (item in value) {
                        when (item) {
                            is Bundle -> findAmountInBundle(item, glassAmount)?.let { return it }
                            else -> convertValue(item, glassAmount, fallbackUnit)?.let { return it }
                        }
                    }
                }
                else -> convertValue(value, glassAmount, fallbackUnit)?.let { return it }
            }
        }

        for (key in extras.keySet()) {
            val value = extras.get(key)
            if (value is Bundle) {
                findAmountInBundle(value, glassAmount)?.let { return it }
            }
        }

        val amountKeys = listOf("amount", "quantity", "drinkAmount", "drinkVolume", "hydration_amount")
        val fallbackAmount = findNumber(extras, amountKeys)
        // findNumber already returns only positive values, so this check just guards the null
        // case.
        if (fallbackAmount != null && fallbackAmount > 0) {
            return convertToMl(fallbackAmount, fallbackUnit, glassAmount)
        }

        return null
    }

    /**
     * The first listed key whose value parses as a positive number wins. Keys with zero, negative
     * or unparseable values are skipped.
     */
    fun findNumber(extras: Bundle, keys: List<String>): Double? {
        for (key in keys) {
            if (!extras.containsKey(key)) continue
            val value = parsePositiveAmount(extras.get(key))
            if (value != null && value > 0) {
                return value
            }
        }
        return null
    }

    /**
     * A String accepts a comma as the decimal point, so "0,5" gives 0.5. Zero, negative values and
     * other types give null.
     */
    fun parsePositiveAmount(value: Any?): Double? {
        return when (value) {
            is Int -> if (value > 0) value.toDouble() else null
            is Long -> if (value > 0) value.toDouble() else null
            is Double -> if (value > 0) value else null
            is Float -> if (value > 0f) value.toDouble() else null
            is String -> value.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 }
            else -> null
        }
    }

    fun findUnit(extras: Bundle, keys: List<String>): String? {
        for (key in keys) {
            if (!extras.containsKey(key)) continue
            val value = extras.get(key)
            val text = findText(value)
            if (!text.isNullOrBlank()) {
                return text
            }
        }
        return null
    }

    /**
     * The first amount-named key whose value parses as positive, in keySet order, is paired with
     * the first unit-named key that holds text. For example, {value: 2, unit: "l"} gives 2000.
     */
    fun findAmountInBundle(bundle: Bundle, glassAmount: Int): Int? {
        var amount: Double? = null
        var unit: String? = null

        for (key in bundle.keySet()) {
            val value = bundle.get(key)
            if (amount == null && isAmountKey(key)) {
                amount = parsePositiveAmount(value)
            }
            if (unit == null && isUnitKey(key)) {
                unit = findText(value)
            }
        }

        if (amount != null) {
            return convertToMl(amount, unit, glassAmount)
        }

        // With no amount key at this level, the values are searched recursively. Scalar values
        // here are converted without any unit hint.
        for (key in bundle.keySet()) {
            val value = bundle.get(key)
            when (value) {
                is Bundle -> findAmountInBundle(value, glassAmount)?.let { return it }
                is List<*> -> {
                    for (item in value) {
                        if (item is Bundle) {
                            findAmountInBundle(item, glassAmount)?.let { return it }
                        } else {
                            convertValue(item, glassAmount)?.let { return it }
                        }
                    }
                }
                else -> convertValue(value, glassAmount)?.let { return it }
            }
        }

        return null
    }

    fun convertValue(value: Any?, glassAmount: Int, unitHint: String? = null): Int? {
        return when (value) {
            is Int -> convertToMl(value.toDouble(), unitHint, glassAmount)
            is Long -> convertToMl(value.toDouble(), unitHint, glassAmount)
            is Double -> convertToMl(value, unitHint, glassAmount)
            is Float -> convertToMl(value.toDouble(), unitHint, glassAmount)
            is String -> parseNumberWithUnit(value, unitHint, glassAmount)
            else -> null
        }
    }

    fun isAmountKey(key: String): Boolean {
        val lower = key.lowercase(Locale.getDefault())
        // Substring matching means keys such as "servingSize" or "totalValue" also count as amount
        // keys.
        return lower.contains("amount") || lower.contains("quantity") || lower.contains("volume") || lower.contains("size") || lower.contains("value")
    }

    fun isUnitKey(key: String): Boolean {
        val lower = key.lowercase(Locale.getDefault())
        return lower.contains("unit") || lower.contains("measure") || lower.contains("measurement")
    }

    /**
     * A String is returned even if blank, and callers check for that. A Bundle tries the preferred
     * keys and then recurses into its values. A List returns its first non-blank text. Other types
     * give null.
     */
    fun findText(value: Any?): String? {
        when (value) {
            is String -> return value
            is Bundle -> {
                val preferredKeys = listOf("unit", "units", "text", "name", "displayName")
                for (key in preferredKeys) {
                    value.getString(key)?.takeIf { it.isNotBlank() }?.let { return it }
                }
                for (nestedKey in value.keySet()) {
                    val nested = findText(value.get(nestedKey))
                    if (!nested.isNullOrBlank()) {
                        return nested
                    }
                }
            }
            is List<*> -> {
                for (item in value) {
                    val nested = findText(item)
                    if (!nested.isNullOrBlank()) {
                        return nested
                    }
                }
            }
        }
        return null
    }

    fun getVoicePrefs(): SharedPreferences {
        return applicationContext.getSharedPreferences("voice_assistant_prefs", Context.MODE_PRIVATE)
    }

    fun getGlassAmount(): Int {
        // The glass size defaults to 250 ml when it has never been stored.
        return getVoicePrefs().getInt("glass_amount", 250)
    }

    // Without a known unit, values of 50 or more are taken as millilitres and smaller ones as glasses.
    fun convertToMl(amount: Double, unitHint: String?, glassAmount: Int): Int? {
        // A non-positive amount gives null, so callers move on to their next source. The unit hint
        // is lowercased and trimmed, then matched exactly against the unit sets.
        if (amount <= 0) return null
        val normalized = unitHint?.lowercase(Locale.getDefault())?.trim()
        val value = when {
            normalized.isNullOrEmpty() -> if (amount >= 50) amount else amount * glassAmount
            normalized in mlUnits -> amount
            normalized in literUnits -> amount * 1000
            normalized in cupUnits -> amount * glassAmount
            // Each ounce counts as 29.5735 ml, so 8 oz gives 236.588, which rounds to 237.
            normalized in ounceUnits -> amount * 29.5735
            // A substring check catches hints such as "glass of water" that are not exact set
            // entries.
            normalized.contains("bardak") || normalized.contains("glass") -> amount * glassAmount
            // An unrecognised unit such as "sips" falls back to the same rule as a missing unit.
            amount >= 50 -> amount
            else -> amount * glassAmount
        }
        return value.roundToInt()
    }

    companion object {
        /**
         * Only the litre pattern ends with a word boundary, which keeps "2 lemons" from being read
         * as 2 litres.
         */
        private val mlPattern = Regex("(\\d+(?:[.,]\\d+)?)\\s*(ml|mil|mililitre|mililiter|milliliter|milliliters?)")
        private val cupPattern = Regex("(\\d+(?:[.,]\\d+)?)\\s*(bardak|bardagi|glass(?:es)?|cup(?:s)?|kupa)")
        private val literPattern = Regex("(\\d+(?:[.,]\\d+)?)\\s*(l|lt|litres?|liters?)\\b")
        private val ouncePattern = Regex("(\\d+(?:[.,]\\d+)?)\\s*(oz|ounce|ounces|fluid\\s?ounces?)")

        private val mlUnits = setOf("ml", "milliliter", "milliliters", "mil", "mililitre", "mililiter")
        private val literUnits = setOf("l", "lt", "liter", "liters", "litre", "litres")
        private val cupUnits = setOf("cup", "cups", "glass", "glasses", "bardak", "bardagi", "kupa")
        private val ounceUnits = setOf("oz", "ounce", "ounces", "fluid ounce", "fluid ounces", "floz")
    }

    fun isDebuggable(): Boolean {
        // The debuggable flag is read from the manifest's application info at run time.
        return (applicationContext.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }
}
