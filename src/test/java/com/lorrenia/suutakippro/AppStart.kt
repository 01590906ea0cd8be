package com.lorrenia.suutakippro

import android.content.Intent
import android.net.Uri
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import com.lorrenia.VoiceAssistantActivity
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric, its host here; not a test, so the default test run leaves it
 * out. Run it with `mvn -B -ntp test -Dtest=AppStart`. As on a device, androidx.startup's provider
 * from the manifest starts WorkManager and the launcher intent opens MainActivity. The Flutter
 * stand-in's Dart side prints what reaches it; then a voice deep link is handed in.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        FlutterEngine.dartMain = { messenger ->
            messenger.setDartHandler("voice_assistant_channel") { call, result ->
                println("Dart got ${call.method} ${call.arguments}")
                result.success(null)
            }
        }

        val main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        println("MainActivity started, engine configured: ${main.get().flutterEngine != null}")
        println("Battery instructions: ${main.get().dartCall("battery_optimization", "getBatteryInstructions").value}")
        val health = WorkManager.getInstance(app).getWorkInfosForUniqueWork("notification_health_check").get()
        println("Notification health check: ${health.map { it.state }}")

        val link = Intent(Intent.ACTION_VIEW, Uri.parse("lorrenia://add-water?amount=330"))
        val voice = Robolectric.buildActivity(VoiceAssistantActivity::class.java, link).create().get()
        main.newIntent(shadowOf(voice).nextStartedActivity)
        println("Pending sync after Dart took it: ${app.getSharedPreferences("FlutterSharedPreferences", 0).getString("pending_sync", null)}")
    }
}
