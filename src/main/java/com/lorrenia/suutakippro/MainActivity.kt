package com.lorrenia.suutakippro

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * The app's Flutter screen. It joins the native parts to the Dart side through method channels and
 * hands voice intakes from VoiceAssistantActivity on to Dart.
 */
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
    }
}
