/*
 * Adds two old releases with changelogs to the test server, then opens the update log. It checks
 * that releases are listed newest first with 1.6.0 at the top, that the two added releases sit
 * next to each other in descending order, and that each changelog line shows as a bullet.
 */
package com.quanevan.lxlovo.top.ui.screens

import com.quanevan.lxlovo.top.TestServer
import com.quanevan.lxlovo.top.data.UpdateRepository
import com.quanevan.lxlovo.top.launchScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class UpdateLogScreenTest {
    @Test
    fun listsReleasesNewestFirstWithTheirChangelogs() {
        // Older than the app's own version, so no other test sees an update appear.
        TestServer.server.addRelease(101, "1.0.1", "- 修复启动崩溃\n- 优化列表", false, true)
        TestServer.server.addRelease(100, "1.0.0", "- 首个版本", false, true)
        val screen = launchScreen { UpdateLogScreen(UpdateRepository(), onBack = {}) }
        screen.waitFor("版本 1.0.0")
        val versions = screen.texts().filter { it.startsWith("版本 ") }
        assertEquals("版本 1.6.0", versions.first())
        // An index of 1.0.1 one below that of 1.0.0 means 1.0.1 sits directly above it.
        assertTrue(versions.indexOf("版本 1.0.1") == versions.indexOf("版本 1.0.0") - 1)
        // Each "- " line of a changelog is shown with a bullet in place of the dash.
        assertTrue(screen.has("• 修复启动崩溃") && screen.has("• 首个版本"))
    }
}
