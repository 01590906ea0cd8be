/*
 * Launches MainActivity and makes one call on each of its three channels. The messenger answers
 * notImplemented for a channel that has no Kotlin handler, so a call that is answered otherwise
 * shows the handler was registered.
 */
package com.lorrenia.suutakippro

import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchConfiguresTheEngineWithEveryChannel() {
        val activity = launchMain().get()

        assertFalse(activity.dartCall("voice_assistant_channel", "voiceCommandError").notImplemented)
        assertFalse(activity.dartCall("native_notifications", "cancelNotification", mapOf("notificationId" to 1)).notImplemented)
        assertFalse(activity.dartCall("battery_optimization", "isAggressiveOemDevice").notImplemented)
    }
}
