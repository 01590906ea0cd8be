package com.lorrenia.android

import android.content.Context

/**
 * Decides whether diagnostic logs may be written: only in a debuggable build.
 */
object LogSanitizer {

    fun shouldLog(context: Context): Boolean {
        return (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }
}
