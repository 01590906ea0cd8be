package com.lorrenia.suutakippro

import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchConfiguresTheEngine() {
        assertNotNull(launchMain().get().flutterEngine)
    }
}
