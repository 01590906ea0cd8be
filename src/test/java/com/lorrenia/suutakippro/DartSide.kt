package com.lorrenia.suutakippro

import android.content.Intent
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** What the Dart side got back from one call. */
class Reply : MethodChannel.Result {
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
    }

    override fun notImplemented() {
        notImplemented = true
    }
}

/** A WorkManager that runs enqueued work at once, in place of the app's own start-up one. */
fun initTestWorkManager() {
    WorkManagerTestInitHelper.initializeTestWorkManager(
        RuntimeEnvironment.getApplication(),
        Configuration.Builder().setExecutor(SynchronousExecutor()).build()
    )
}

/** Launches MainActivity as the launcher would, with [dartMain] playing the Dart code. */
fun launchMain(
    intent: Intent = Intent(),
    dartMain: ((BinaryMessenger) -> Unit)? = null
): ActivityController<MainActivity> {
    initTestWorkManager()
    FlutterEngine.dartMain = dartMain
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/** The Dart side calls [method] on [channel]. */
fun MainActivity.dartCall(channel: String, method: String, arguments: Any? = null): Reply {
    val reply = Reply()
    flutterEngine!!.dartExecutor.binaryMessenger.invokeFromDart(channel, MethodCall(method, arguments), reply)
    return reply
}
