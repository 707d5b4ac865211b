package com.quanevan.lxlovo.top.util

import android.content.ComponentName
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppIconManagerTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun states() = listOf("LauncherDefault", "LauncherAlt").map {
        app.packageManager.getComponentEnabledSetting(ComponentName(app, "com.quanevan.lxlovo.top.$it"))
    }

    @Test
    fun switchesTheLauncherAlias() {
        AppIconManager.apply(app, "alt")
        assertEquals(listOf(COMPONENT_ENABLED_STATE_DISABLED, COMPONENT_ENABLED_STATE_ENABLED), states())
        AppIconManager.apply(app, "default")
        assertEquals(listOf(COMPONENT_ENABLED_STATE_ENABLED, COMPONENT_ENABLED_STATE_DISABLED), states())
        AppIconManager.apply(app, "alt")
        AppIconManager.apply(app, "unknown")
        assertEquals(listOf(COMPONENT_ENABLED_STATE_ENABLED, COMPONENT_ENABLED_STATE_DISABLED), states())
    }
}
