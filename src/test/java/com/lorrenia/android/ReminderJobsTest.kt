/*
 * Covers the native_notifications and battery_optimization channels through calls made as from
 * Dart. A scheduled reminder must leave exactly one alarm at the requested time. When that alarm
 * fires, a notification is posted under the given id, and tapping it opens MainActivity.
 * Cancelling must remove the alarm. The battery request opens the system prompt only when the app
 * is not exempt, and the instructions text follows the device manufacturer.
 */
package com.lorrenia.android

import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import com.lorrenia.suutakippro.MainActivity
import com.lorrenia.suutakippro.dartCall
import com.lorrenia.suutakippro.launchMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class ReminderJobsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * An hour ahead, so the alarm lies in the future when it is scheduled.
     */
    private val at = System.currentTimeMillis() + 3_600_000

    private fun schedule(main: MainActivity) = main.dartCall(
        "native_notifications", "scheduleNotification",
        mapOf(
            "notificationId" to 7, "title" to "Su", "message" to "Bir bardak", "triggerAtMillis" to at,
            "soundEnabled" to true, "vibrationEnabled" to false
        )
    )

    @Test
    fun scheduledReminderIsPostedWhenTheAlarmFires() {
        val main = launchMain().get()
        schedule(main)

        val alarm = alarms.scheduledAlarms.single()
        assertEquals(at, alarm.triggerAtMs)
        // Sending the alarm's PendingIntent stands for the alarm firing; idling the looper lets
        // the receiver post the notification.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(7)
        assertEquals("suu_water_reminders", notification.channelId)
        assertEquals("Su", notification.extras.getString("android.title"))
        assertEquals("Bir bardak", notification.extras.getString("android.text"))
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        // This extra carries no amount, so MainActivity's handleVoiceCommand ignores the tap.
        assertTrue(opened.getBooleanExtra("from_notification", false))
    }

    @Test
    fun cancelledReminderLeavesNoAlarm() {
        val main = launchMain().get()
        schedule(main)

        // Cancels by the same id 7 used to schedule.
        main.dartCall("native_notifications", "cancelNotification", mapOf("notificationId" to 7))

        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun batteryOptimisationChannel() {
        val main = launchMain().get()
        val power = shadowOf(app.getSystemService(PowerManager::class.java))

        power.setIgnoringBatteryOptimizations(app.packageName, false)
        main.dartCall("battery_optimization", "requestIgnoreBatteryOptimization")
        val request = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        // The request names this app through a package: URI.
        assertEquals("package:${app.packageName}", request.dataString)

        power.setIgnoringBatteryOptimizations(app.packageName, true)
        main.dartCall("battery_optimization", "requestIgnoreBatteryOptimization")
        // Once the app is exempt, the call replies without starting any activity.
        assertNull(shadowOf(main).nextStartedActivity)

        ShadowBuild.setManufacturer("Xiaomi")
        // The instructions switch on the manufacturer name, so they are read again after each
        // change.
        assertTrue((main.dartCall("battery_optimization", "getBatteryInstructions").value as String).startsWith("Xiaomi:"))
        ShadowBuild.setManufacturer("Google")
        assertTrue((main.dartCall("battery_optimization", "getBatteryInstructions").value as String).startsWith("Ayarlar"))
    }
}
