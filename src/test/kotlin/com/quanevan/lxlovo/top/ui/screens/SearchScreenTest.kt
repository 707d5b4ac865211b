/*
 * Drives the search screen against the test server through an admin client. One test creates a
 * board, a new user and a post whose title holds the username, then searches by parts of those
 * names. It checks that each result-kind tab filters the list and that tapping a result reports
 * the right id. The other test checks that a preset query searches on launch, is stored in the
 * recent searches kept in AppPrefs, and that 清除 empties that list.
 */
package com.quanevan.lxlovo.top.ui.screens

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quanevan.lxlovo.top.data.AppPrefs
import com.quanevan.lxlovo.top.launchScreen
import com.quanevan.lxlovo.top.testApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val api = testApi(context, "admin")

    @Test
    fun searchFindsPostUserAndBoardAndEachKindOpens() {
        // n keeps the board's name and slug distinct between runs against the same server.
        val n = System.nanoTime() % 100000
        val board = runBlocking { api.createBoard("${n}搜版", "s$n", "搜索测试版块", "") }
        val user = registerPeopleUser(api, "sq")
        // The post goes to board 1 and carries the username in its title, so a search for the user
        // also matches this post.
        val postId = runBlocking { api.createPost("${user.username} 的测试帖", 1, "正文") }
        val opened = mutableListOf<String>()
        val screen = launchScreen {
            SearchScreen(api, "", {}, { opened += "post $it" }, { opened += "user $it" }, { opened += "board $it" })
        }
        // Each query is part of a name, so the field's own text never equals the result clicked.
        fun search(query: String, shown: String) {
            screen.type("搜索帖子、用户或版块", query)
            screen.click("开始搜索")
            screen.waitFor(shown)
        }
        // drop(1) removes the first character, so for a username like sq4821 the query is q4821.
        search(user.username.drop(1), "${user.username} 的测试帖")
        // This tab narrows the results to users; the wait below checks that the post result has
        // left the list.
        screen.click("用户 1")
        screen.waitUntil("only users") { !screen.has("的测试帖") }
        screen.click(user.username)
        search(board.name.drop(1), "版块 1")
        screen.click("版块 1")
        screen.waitFor(board.name)
        screen.click(board.name)
        search(user.username.drop(1), "帖子 1")
        screen.click("帖子 1")
        screen.waitFor("${user.username} 的测试帖")
        screen.click("${user.username} 的测试帖")
        assertEquals(listOf("user ${user.id}", "board ${board.id}", "post $postId"), opened)
    }

    @Test
    fun presetQuerySearchesAndRecentSearchesAreKeptAndCleared() {
        val prefs = AppPrefs(context)
        // The list is cleared first, so afterwards it holds only the preset query, whatever
        // earlier tests searched.
        prefs.clearRecentSearches()
        // A non-empty preset query searches as soon as the screen composes, without any typing.
        launchScreen { SearchScreen(api, "Kotlin 协程", {}, {}, {}, {}) }.waitFor("整理了一份 Kotlin 协程学习资料")
        assertEquals(listOf("Kotlin 协程"), prefs.recentSearches)

        // A second screen with an empty query shows the recent searches in place of results.
        val screen = launchScreen { SearchScreen(api, "", {}, {}, {}, {}) }
        screen.waitFor("最近搜索")
        screen.click("清除")
        screen.waitFor("输入关键词开始搜索")
        assertTrue(prefs.recentSearches.isEmpty())
    }
}
