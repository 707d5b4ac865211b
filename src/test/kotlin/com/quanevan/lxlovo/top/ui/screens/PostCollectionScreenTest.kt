/*
 * Drives PostCollectionScreen twice with different page loaders, favorites and own posts. It
 * checks that items open through the post and user callbacks, and that the second page loads only
 * after the footer's load-more click.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.test.core.app.ApplicationProvider
import com.quanevan.lxlovo.top.launchScreen
import com.quanevan.lxlovo.top.testApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PostCollectionScreenTest {
    private val api = testApi(ApplicationProvider.getApplicationContext())

    @Test
    fun favoritesListTheFavouredPostAndOpenItAndItsAuthor() {
        // A fresh user leaves api logged in as them, so the favorites list holds only the post
        // favored below.
        registerPeopleUser(api, "fav")
        val post = runBlocking { api.search("Jetpack Compose 列表卡顿").posts.first() }
        runBlocking { api.favoritePost(post.id) }
        val posts = mutableListOf<Int>()
        val users = mutableListOf<Int>()
        val screen = launchScreen {
            PostCollectionScreen(api, "我的收藏", { page -> api.favorites(page) }, {}, { posts += it }, { users += it })
        }
        screen.waitFor(post.title)
        screen.click(post.title)
        screen.click(post.author.username)
        assertEquals(listOf(post.id), posts)
        assertEquals(listOf(post.author.id), users)
    }

    @Test
    fun myPostsLoadTheSecondPageAtTheEnd() {
        registerPeopleUser(api, "mine")
        // The list is newest first, so 我的第 1 篇 lies beyond the first page and is asserted absent
        // until more is loaded.
        val ids = runBlocking { (1..16).map { api.createPost("我的第 $it 篇", 1, "正文 $it") } }
        val screen = launchScreen { PostCollectionScreen(api, "我的文章", { page -> api.myPosts(page) }, {}, {}, {}) }
        screen.waitFor("我的第 16 篇")
        screen.scrollToKey("footer")
        assertFalse(screen.has("我的第 1 篇"))
        screen.click("点击加载更多")
        // The first created id is a lazy-list key, and scrolling to it throws until page two has
        // arrived, so each retry runs inside runCatching.
        screen.waitUntil("page 2") { runCatching { screen.scrollToKey(ids.first()) }.isSuccess && screen.has("我的第 1 篇") }
        screen.scrollToKey("footer")
        screen.waitFor("已经到底了")
    }
}
