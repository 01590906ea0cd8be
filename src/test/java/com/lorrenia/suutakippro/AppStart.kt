package com.lorrenia.suutakippro

import androidx.startup.InitializationProvider
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's start under Robolectric, its host here; not a test, so the default test run leaves it
 * out. Run it with `mvn -B -ntp test -Dtest=AppStart`. As on a device, androidx.startup's provider
 * from the manifest starts WorkManager and the launcher intent opens MainActivity. The Flutter
 * stand-in's Dart side prints what reaches it.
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
    }
}
