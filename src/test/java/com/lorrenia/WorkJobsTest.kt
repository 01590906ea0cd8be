/*
 * Checks that boot and time-zone broadcasts leave a reschedule flag, with its reason and time, in
 * the notification settings preferences, but only when settings were saved before. It also drives
 * the periodic health check that MainActivity enqueues, which sets a Flutter-side flag on an
 * aggressive-OEM device only while the app is not exempt from battery optimisation.
 */
package com.lorrenia

import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.lorrenia.suutakippro.initTestWorkManager
import com.lorrenia.suutakippro.launchMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class WorkJobsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val settings = app.getSharedPreferences("flutter.notification_settings", 0)

    private fun broadcast(action: String) {
        // Runs the main looper until idle, so the manifest receivers finish before the assertions
        // read preferences.
        app.sendBroadcast(Intent(action))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bootAndTimezoneChangeFlagReschedule() {
        initTestWorkManager()
        // Any saved settings JSON, even an empty object, is enough for the receivers to flag a
        // reschedule.
        settings.edit().putString("flutter.notification_settings.json", "{}").commit()

        broadcast(Intent.ACTION_BOOT_COMPLETED)
        assertTrue(settings.getBoolean("needs_reschedule", false))
        assertEquals("onBootCompleted", settings.getString("reschedule_reason", null))
        assertTrue(settings.getLong("reschedule_timestamp", 0) > 0)
        assertTrue(app.getSharedPreferences("notification_boot_prefs", 0).contains("last_boot_time"))

        // A later broadcast overwrites the reason left by the earlier one.
        broadcast(Intent.ACTION_TIMEZONE_CHANGED)
        assertEquals("onTimezoneChanged", settings.getString("reschedule_reason", null))
    }

    @Test
    fun rescheduleIsSkippedWithoutPersistedSettings() {
        initTestWorkManager()

        broadcast(Intent.ACTION_BOOT_COMPLETED)

        assertFalse(settings.contains("needs_reschedule"))
    }

    @Test
    fun periodicHealthCheckFlagsAggressiveOemOnlyWhenNotExempt() {
        launchMain()
        // KEEP under a unique name means exactly one work item, which single() checks.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("notification_health_check").get().single()
        val flutterPrefs = app.getSharedPreferences("FlutterSharedPreferences", 0)
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        ShadowBuild.setManufacturer("xiaomi")

        power.setIgnoringBatteryOptimizations(app.packageName, true)
        // Runs one period of the work at once on the synchronous executor that launchMain
        // installed.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(work.id)
        // Exempt from optimisation, the check leaves the flag unset even on this manufacturer.
        assertFalse(flutterPrefs.contains("flutter.notification_reschedule_needed"))

        power.setIgnoringBatteryOptimizations(app.packageName, false)
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(work.id)
        assertTrue(flutterPrefs.getBoolean("flutter.notification_reschedule_needed", false))
    }
}
