/*
 * Exercises the boards list under two roles. A regular user sees the list without the create
 * button, and tapping a board passes its id to the callback. An admin creates a board after the
 * server refuses a name and key that already exist. Board ids are read back through the API, so
 * the test never depends on their values.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.test.core.app.ApplicationProvider
import com.quanevan.lxlovo.top.launchScreen
import com.quanevan.lxlovo.top.testApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BoardsScreenTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun boardsListWithDetailsAndPickingOneGivesItsId() {
        val api = testApi(context, "alice")
        val alice = runBlocking { api.me() }.user
        val picked = mutableListOf<Int>()
        val screen = launchScreen { BoardsScreen(api, alice, {}) { picked += it } }
        screen.waitFor("技术交流")
        // The create button is offered to the admin account only, as the second test shows.
        assertFalse(screen.has("新版块"))
        val tech = runBlocking { api.boards() }.first { it.name == "技术交流" }
        // Scrolling by item key brings the board's details into view before they are checked.
        screen.scrollToKey(tech.id)
        screen.waitFor("编程、开发与工具讨论")
        assertTrue(screen.has("版主 mod") && screen.has("最新："))
        screen.click("技术交流")
        assertEquals(listOf(tech.id), picked)
    }

    @Test
    fun adminCreatesABoardAfterARefusedDuplicate() {
        val api = testApi(context, "admin")
        val admin = runBlocking { api.me() }.user
        val screen = launchScreen { BoardsScreen(api, admin, {}, {}) }
        screen.waitFor("综合讨论")
        screen.click("新版块")
        screen.type("版块名称", "综合讨论")
        screen.type("版块标识", "general")
        screen.click("创建")
        screen.waitFor("版块名称或标识已存在。")

        // nanoTime modulo 100000 gives a name unlikely to clash with boards made by earlier runs
        // on the same server.
        val name = "新建${System.nanoTime() % 100000}"
        screen.type("版块名称", name)
        screen.type("版块标识", "n${System.nanoTime() % 100000}")
        screen.click("创建")
        screen.waitUntil("the dialog to close") { !screen.has("版块标识") }
        val made = runBlocking { api.boards() }.first { it.name == name }
        // scrollToKey throws while the reloaded list still lacks the key, so runCatching turns
        // that into another poll instead of a failure.
        screen.waitUntil("the list to reload with $name") { runCatching { screen.scrollToKey(made.id) }.isSuccess && screen.has(name) }
    }
}
