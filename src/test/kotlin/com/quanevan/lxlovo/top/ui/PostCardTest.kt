/*
 * Renders one PostCard with known fields and checks what it shows and which callback each tap
 * reaches.
 */
package com.quanevan.lxlovo.top.ui

import com.quanevan.lxlovo.top.data.Post
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.launchScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PostCardTest {
    @Test
    fun cardShowsThePostAndOpensItOrItsAuthor() {
        val post = Post(
            id = 7, title = "第一篇帖子", excerpt = "摘要内容", boardName = "综合讨论",
            author = User(id = 3, username = "alice"), views = 1600, likes = 12, commentCount = 4,
        )
        var opened = 0
        val authors = mutableListOf<Int>()
        val screen = launchScreen { PostCard(post, onClick = { opened++ }, onUserClick = { authors += it }) }
        screen.waitFor("第一篇帖子")
        // 1600 views appear in compact form as 1.6k.
        assertTrue(screen.has("摘要内容") && screen.has("综合讨论") && screen.has("1.6k"))
        screen.click("第一篇帖子")
        assertEquals(1, opened)
        // Tapping the author name sends the author id to onUserClick and does not also open the
        // post, so opened stays 1.
        screen.click("alice")
        assertEquals(listOf(3), authors)
        assertEquals(1, opened)
    }
}
