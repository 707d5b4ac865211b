package com.quanevan.lxlovo.top.util

import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.quanevan.lxlovo.top.clearFileProviderRoots
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApkDownloaderTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun installApkIsFalseWhenTheInstallerCannotStart() {
        clearFileProviderRoots()
        val apk = File(app.filesDir, "updates/x.apk").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(0x50, 0x4B, 3, 4)) }
        // Without the "install unknown apps" grant it sends the user to that setting instead.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        assertFalse(installApk(app, apk))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        // With the grant but no installer to resolve the intent.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(app).checkActivities(true)
        assertFalse(installApk(app, apk))
    }
}
