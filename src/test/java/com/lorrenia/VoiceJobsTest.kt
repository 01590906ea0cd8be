/*
 * Exercises the voice intake path under Robolectric. VoiceAssistantActivity is tested on deep
 * links and ADD_WATER intents: it stores each intake in FlutterSharedPreferences and starts
 * MainActivity. MainActivity then forwards the intake to Dart, and the tests check how the sync
 * state changes on success and on error. Other tests cover the background service, shortcut setup
 * over the voice channel and the amount-parsing rules. Preferences persist within one test, so
 * later assertions in a test count entries written by earlier steps.
 */
package com.lorrenia

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.core.content.pm.ShortcutManagerCompat
import com.lorrenia.suutakippro.MainActivity
import com.lorrenia.suutakippro.dartCall
import com.lorrenia.suutakippro.launchMain
import io.flutter.plugin.common.MethodCall
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class VoiceJobsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The store the app writes intakes into: a per-day total, a per-day JSON list and the
     * pending_sync list.
     */
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", 0)

    /**
     * Intake ids are millisecond timestamps in decimal, so the per-day keys can be rebuilt from an
     * id in the default time zone.
     */
    private fun dayOf(intakeId: String) = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(intakeId.toLong()))

    /** Sends [intent] the way the system does: to the activity that the manifest resolves it to. */
    private fun voiceCommand(intent: Intent): Intent? {
        // Resolving through the package manager checks the manifest's intent filters, not only
        // that the class exists.
        val target = app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
        assertEquals(VoiceAssistantActivity::class.java.name, target)
        val activity = Robolectric.buildActivity(VoiceAssistantActivity::class.java, intent).create().get()
        // Null when the activity started nothing; callers that expect a start unwrap it with !!.
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun voiceCommandStoresTheIntakeAndStartsMain() {
        val started = voiceCommand(Intent(Intent.ACTION_VIEW, Uri.parse("lorrenia://add-water?amount=330")))!!
        val id = started.getStringExtra("voice_command_intake_id")!!
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(330, started.getIntExtra("voice_command_amount", 0))
        // A bare deep link gets the default source and the water beverage id.
        assertEquals("gemini", started.getStringExtra("voice_command_source"))
        assertEquals("water", started.getStringExtra("voice_command_beverage_id"))
        // The intake is already stored before MainActivity runs, which is why MainActivity passes
        // only its id on.
        assertEquals(330, prefs.getInt("daily_total_${dayOf(id)}", 0))
        assertEquals(id, JSONArray(prefs.getString("water_data_${dayOf(id)}", null)).getJSONObject(0).getString("id"))

        // Advances the paused clock so the second intake cannot share the first one's millisecond
        // id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // 1.5 with unit l becomes 1.5 × 1000 = 1500 ml; this action gets a different source than
        // the deep link.
        val litres = voiceCommand(Intent("com.lorrenia.ADD_WATER").putExtra("amount", 1.5).putExtra("unit", "l"))!!
        assertEquals(1500, litres.getIntExtra("voice_command_amount", 0))
        assertEquals("google_assistant", litres.getStringExtra("voice_command_source"))

        // An unrelated action starts nothing and stores nothing: pending_sync still holds just the
        // two entries above.
        val other = Robolectric.buildActivity(VoiceAssistantActivity::class.java, Intent("other.ACTION")).create().get()
        assertNull(shadowOf(other).nextStartedActivity)
        assertEquals(2, JSONArray(prefs.getString("pending_sync", null)).length())
    }

    @Test
    fun mainHandsTheStoredIntakeToDartAndMarksItSyncedOnSuccess() {
        val received = mutableListOf<MethodCall>()
        // Read at call time by the handler below, so flipping it changes how later calls are
        // answered.
        var answerError = false
        val main = launchMain(voiceCommand(Intent(Intent.ACTION_VIEW, Uri.parse("lorrenia://add-water?amount=330")))!!) { messenger ->
            messenger.setDartHandler("voice_assistant_channel") { call, result ->
                received += call
                if (answerError) result.error("SAVE_FAILED", null, null) else result.success(null)
            }
        }
        // single() also checks that launching forwarded exactly one call.
        val first = received.single()
        assertEquals("addWaterFromVoice", first.method)
        val id = (first.arguments as Map<*, *>)["intakeId"] as String
        assertEquals(330, (first.arguments as Map<*, *>)["amount"])
        // A successful reply sets synced on the stored entry and empties pending_sync.
        assertTrue(JSONArray(prefs.getString("water_data_${dayOf(id)}", null)).getJSONObject(0).getBoolean("synced"))
        assertEquals(0, JSONArray(prefs.getString("pending_sync", null)).length())

        // A second command reaches the running activity (singleTop); Dart fails to take it.
        answerError = true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Goes through onNewIntent; the error reply leaves the 200 ml entry pending, while the day
        // total already counts it: 330 + 200 = 530.
        main.newIntent(voiceCommand(Intent(Intent.ACTION_VIEW, Uri.parse("lorrenia://add-water?amount=200")))!!)
        assertEquals(2, received.size)
        val pending = JSONArray(prefs.getString("pending_sync", null))
        assertEquals(1, pending.length())
        // Pending entries are JSON strings inside the array, so each is read with getString and
        // parsed again.
        assertEquals(200, JSONObject(pending.getString(0)).getInt("amount"))
        assertEquals(530, prefs.getInt("daily_total_${dayOf(id)}", 0))
    }

    @Test
    fun backgroundServiceStoresTheIntake() {
        // setPackage makes the intent explicit to this app, so resolveService looks only at this
        // app's manifest.
        val intent = Intent("com.lorrenia.ACTION_ADD_WATER").setPackage(app.packageName).putExtra("amount", 400)
        assertEquals(WaterBackgroundService::class.java.name, app.packageManager.resolveService(intent, 0)?.serviceInfo?.name)

        Robolectric.buildService(WaterBackgroundService::class.java, intent).create().startCommand(0, 1)

        val entry = JSONObject(JSONArray(prefs.getString("pending_sync", null)).getString(0))
        assertEquals(400, entry.getInt("amount"))
        // With no source extra, the service records the same default source as an ADD_WATER
        // intent.
        assertEquals("google_assistant", entry.getString("source"))
    }

    @Test
    fun assistantSettingsFromDartKeepTheShortcut() {
        val main = launchMain().get()
        val setup = mapOf("glassAmount" to 300, "command" to "su içtim", "actionId" to "add_water_intake", "queryPattern" to "su içtim")
        // A null errorCode means setup replied success or nothing at all.
        assertNull(main.dartCall("voice_assistant_channel", "setupGoogleAssistant", setup).errorCode)
        assertEquals(300, app.getSharedPreferences("voice_assistant_prefs", 0).getInt("glass_amount", 0))
        // Setup publishes one dynamic shortcut whose long label carries the glass size.
        assertEquals("Su ekle: 300 ml", ShortcutManagerCompat.getDynamicShortcuts(app).single().longLabel)

        // Changing the size rewrites the existing shortcut; single() checks that no second one was
        // added.
        main.dartCall("voice_assistant_channel", "updateGlassAmount", mapOf("amount" to 500))
        assertEquals("Su ekle: 500 ml", ShortcutManagerCompat.getDynamicShortcuts(app).single().longLabel)

        main.dartCall("voice_assistant_channel", "disableGoogleAssistant")
        assertTrue(ShortcutManagerCompat.getDynamicShortcuts(app).isEmpty())
        assertFalse(app.getSharedPreferences("voice_assistant_prefs", 0).getBoolean("enabled", true))

        // An empty argument map is answered with SETUP_ERROR, and an unknown method with
        // notImplemented.
        assertEquals("SETUP_ERROR", main.dartCall("voice_assistant_channel", "setupGoogleAssistant", mapOf<String, Any>()).errorCode)
        assertTrue(main.dartCall("voice_assistant_channel", "nothingLikeThis").notImplemented)
    }

    @Test
    fun amountRules() {
        val voice = Robolectric.buildActivity(VoiceAssistantActivity::class.java, Intent()).create().get()

        // A small bare number is glasses, a large one millilitres; units convert.
        assertEquals(500, voice.resolveAmount(Intent().putExtra("amount", 2), null))
        assertEquals(330, voice.resolveAmount(Intent().putExtra("amount", "330"), null))
        // 8 US fluid ounces × about 29.57 ml gives 236.6, rounded to 237.
        assertEquals(237, voice.resolveAmount(Intent().putExtra("amount", 8.0).putExtra("unit", "oz"), null))
        // Free text: cups, litres with a decimal comma, ounces, and the two-digit fallback.
        assertEquals(500, voice.resolveAmount(Intent(), "2 bardak su içtim"))
        // The decimal comma is read as a point: 0.5 × 1000 = 500.
        assertEquals(500, voice.parseVolumeText("0,5 l", 250))
        assertEquals(300, voice.parseVolumeText("300", 250))
        // 30 yields null here, which leaves resolveAmount to try its other sources.
        assertNull(voice.parseVolumeText("30", 250))
        // A word after the count that starts with l is not litres; "litres" still is.
        assertNull(voice.parseVolumeText("2 large glasses", 250))
        assertEquals(1500, voice.parseVolumeText("1.5 litres", 250))
        // A flat amount takes its separate unit; a text amount takes its own unit or the unit extra.
        assertEquals(2000, voice.resolveAmount(Intent().putExtra("drinkAmount", 2).putExtra("drinkUnit", "liter"), null))
        assertEquals(1500, voice.resolveAmount(Intent().putExtra("amount", "1.5 litres"), null))
        assertEquals(2000, voice.resolveAmount(Intent().putExtra("amount", "about 2").putExtra("unit", "l"), null))
        // A nested assistant bundle with its own unit.
        val serving = Bundle().apply { putDouble("value", 0.75); putString("unit", "liter") }
        // 0.75 litres in the nested bundle gives 750 ml.
        assertEquals(750, voice.resolveAmount(Intent().putExtra("foodObservation.servingSize", serving), null))
        // Nothing usable: one glass, of the stored size.
        app.getSharedPreferences("voice_assistant_prefs", 0).edit().putInt("glass_amount", 200).commit()
        assertEquals(200, voice.resolveAmount(Intent(), "su"))
    }
}
