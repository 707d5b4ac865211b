/*
 * Drives UpdateFlowDialog against the test server's release list and downloads, plus a local HTTP
 * server for a slow download. The first test runs the check, downloads the package into
 * filesDir/updates and starts the installer through a content URI. The second feeds a missing file
 * and a non-APK file; each must end in the failure step with its reason and leave no file behind.
 * The third cancels a download midway and expects the prompt back with no failure shown.
 */
package com.quanevan.lxlovo.top.ui

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.quanevan.lxlovo.top.clearFileProviderRoots
import com.quanevan.lxlovo.top.TestServer
import com.quanevan.lxlovo.top.data.AppRelease
import com.quanevan.lxlovo.top.data.UpdateInfo
import com.quanevan.lxlovo.top.data.UpdateRepository
import com.quanevan.lxlovo.top.launchScreen
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The update dialog as MainActivity shows it, against the stand-in's release list and downloads. */
@RunWith(RobolectricTestRunner::class)
class UpdateFlowTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun downloadsTheReleaseAndStartsTheInstaller() {
        clearFileProviderRoots()
        // Reads the property so the server is in place before check queries it.
        TestServer.server
        // A client at 132 sees release 134, the one the ApiClientTest cleanup puts back.
        val info = runBlocking { UpdateRepository().check(132, "1.5.2") }
        // Robolectric reports that this app may request package installs.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val dismissed = mutableListOf<Boolean>()
        val screen = launchScreen { UpdateFlowDialog(info, onDismiss = { dismissed += it }, onOpenPage = {}) }
        screen.waitFor("发现新版本 v1.6.0")
        screen.click("立即更新")
        screen.waitFor("下载完成")
        val apk = File(app.filesDir, "updates/lxlovo-134.apk")
        // The downloaded file is 64 KiB, 65,536 bytes.
        assertEquals(64 * 1024L, apk.length())

        screen.click("安装")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("application/vnd.android.package-archive", started.type)
        // The package goes to the installer through the app's FileProvider authority with a read
        // grant, not as a file path.
        assertEquals("content://com.quanevan.lxlovo.top.fileprovider/updates/lxlovo-134.apk", started.data.toString())
        assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Starting the installer called onDismiss exactly once, with false.
        assertEquals(listOf(false), dismissed)
    }

    @Test
    fun aMissingOrNonApkDownloadEndsInTheErrorStepWithTheReason() {
        val base = TestServer.server.baseUrl()
        // Only the URL differs between the two rounds.
        fun release(url: String) = AppRelease(9, "9.9.9", 999, url, "direct", true, false, "", "")
        // One round asks for a file the server does not have (404), and the other gets a PNG in
        // place of a package.
        for ((url, reason) in listOf("${base}downloads/lxlovo-999.apk" to "HTTP 404", "${base}assets/logo.png" to "不是有效的 APK")) {
            val screen = launchScreen { UpdateFlowDialog(UpdateInfo(release(url), listOf(release(url)), true, false, true), {}, {}) }
            screen.waitFor("立即更新")
            screen.click("立即更新")
            // The dialog of the previous round may still be listed, so wait for this round's reason.
            screen.waitFor(reason)
            assertTrue(screen.texts().toString(), screen.has("下载失败"))
            // Finishing the activity removes this round's dialog before the next round starts.
            screen.activity.finish()
        }
        // Neither failed download left a file named after the release or named update.apk.
        assertTrue(File(app.filesDir, "updates").listFiles().orEmpty().none { it.name.startsWith("lxlovo-999") || it.name.startsWith("update.apk") })
    }

    @Test
    fun cancellingARunningDownloadGoesBackToThePrompt() {
        // A mirror that sends a large package a kilobyte at a time, so the download is still running at 取消.
        val mirror = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        mirror.createContext("/") { ex ->
            ex.sendResponseHeaders(200, 1L shl 20)
            try {
                ex.responseBody.use { out -> repeat(1024) { out.write(ByteArray(1024)); out.flush(); Thread.sleep(50) } }
            } catch (e: IOException) {
                // The app hung up.
            }
        }
        // Handlers run on this pool rather than on the server's own dispatcher thread.
        mirror.executor = Executors.newCachedThreadPool()
        mirror.start()
        val release = AppRelease(9, "9.9.8", 998, "http://127.0.0.1:${mirror.address.port}/lxlovo-998.apk", "direct", true, false, "", "")
        val screen = launchScreen { UpdateFlowDialog(UpdateInfo(release, listOf(release), true, false, true), {}, {}) }
        screen.waitFor("立即更新")
        screen.click("立即更新")
        // Progress text against the 1.0 MB total shows the download is under way.
        screen.waitFor("KB / 1.0 MB")
        screen.click("取消")
        // Waiting one more second gives a cancel time to surface as 下载失败 if it were reported as a
        // failure.
        val end = System.currentTimeMillis() + 1_000
        screen.waitUntil("a second after the cancel") { System.currentTimeMillis() > end }
        assertTrue(screen.texts().toString(), screen.has("立即更新"))
        assertFalse(screen.texts().toString(), screen.has("下载失败"))
        // stop(0) closes the server without waiting for open exchanges.
        mirror.stop(0)
    }
}
