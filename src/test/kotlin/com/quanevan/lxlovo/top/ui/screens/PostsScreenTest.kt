package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.quanevan.lxlovo.top.Screen
import com.quanevan.lxlovo.top.launchScreen
import com.quanevan.lxlovo.top.testApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PostsScreenTest : TabScreenTest() {

    @Test
    fun pagesFiltersSortsAndOpensPosts() {
        // A board of its own with 16 posts, so page one holds 15 and page two the first one.
        val api = testApi(app, "admin")
        val tag = System.nanoTime() % 1_000_000
        val board = runBlocking { api.createBoard("分页$tag", "paging-$tag", "分页测试板块 $tag", "#00897B") }
        val ids = (1..16).mapTo(mutableListOf()) { runBlocking { api.createPost("分页帖子 %02d".format(it), board.id, "第 $it 篇") } }
        runBlocking { repeat(2) { api.createComment(ids[0], "评论 $it") } }
        // Deleted at the end: other tests read the newest posts of the shared stand-in.
        try {
            val filter = mutableIntStateOf(board.id)
            val reload = mutableIntStateOf(0)
            val opened = mutableListOf<String>()
            val screen = launchScreen {
                PostsScreen(
                    client = api, reloadKey = reload.intValue, boardFilterId = filter.intValue,
                    onBoardClick = { filter.intValue = it; opened += "board $it" },
                    onPostClick = { opened += "post $it" }, onUserClick = { opened += "user $it" },
                )
            }
            // The header card shows the board from the boards request, which may answer after the posts.
            screen.waitUntil("page one under the board's header") { screen.has("分页帖子 16") && screen.has("分页测试板块 $tag") }
            assertTrue(screen.has("共 16 篇 · 最新发布"))
            screen.scrollUntil("点击加载更多")
            screen.click("点击加载更多")
            screen.scrollUntil("分页帖子 01")
            screen.scrollUntil("已经到底了")
            screen.click("分页帖子 01")
            screen.click("admin")

            // Most comments first: post 01 leads page one.
            screen.click("筛选")
            screen.click("最多评论")
            screen.waitUntil("the list sorted by comments") {
                screen.has("分页帖子 16") && screen.texts().firstOrNull { it.startsWith("分页帖子") } == "分页帖子 01"
            }
            assertTrue(screen.has("共 16 篇 · 最多评论"))
            screen.waitUntil("the panel to close after a choice") { !screen.has("排序方式") }

            screen.click("筛选")
            screen.click("全部帖子")
            screen.waitUntil("all boards") { !screen.has("分页测试板块 $tag") && !screen.has("共 16 篇") }
            assertEquals(listOf("post ${ids[0]}", "user 1", "board 0"), opened)

            // A reload (the shell's 刷新) opens the list at its top, where the posts published meanwhile are.
            screen.click("筛选")
            screen.click("最新发布")
            screen.waitUntil("the newest post first") { screen.firstShown("分页帖子") == "分页帖子 16" }
            val total = screen.texts().first { it.startsWith("共 ") }
            runBlocking { (17..18).forEach { ids += api.createPost("分页帖子 $it", board.id, "第 $it 篇") } }
            reload.intValue++
            // Short steps lay the list out between the page's arrival and the frame that composes it.
            screen.waitUntil("the new total", step = 1) { !screen.has(total) }
            assertEquals("分页帖子 18", screen.firstShown("分页帖子"))
        } finally {
            runBlocking { ids.forEach { api.deletePost(it) } }
        }
    }

    /** The topmost text starting with [prefix] that is in view: a lazy list places nothing above its top. */
    private fun Screen.firstShown(prefix: String): String? =
        nodes().filter { it.boundsInRoot.height > 0f }.sortedBy { it.boundsInRoot.top }
            .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }.firstOrNull { it.startsWith(prefix) }

    @Test
    fun loadMoreAppendsTheNextPageWithoutRepeatsAndKeepsThePageOnFailure() {
        val api = testApi(app)
        val first = runBlocking { api.posts(1) }
        // As if the list had shifted by one post: its first post comes back in the next page.
        val posts = mutableStateOf(first.items.take(1))
        val page = mutableIntStateOf(0)
        val loading = mutableStateOf(false)
        val error = mutableStateOf("")
        fun more(board: Int) {
            repeat(2) { // the second call finds the first one running and does nothing
                loadMore(CoroutineScope(Dispatchers.Unconfined), loading, page, mutableIntStateOf(1), api,
                    mutableIntStateOf(board), mutableStateOf("latest"), posts, mutableIntStateOf(0), error)
            }
            val end = System.currentTimeMillis() + 10_000
            while (loading.value && System.currentTimeMillis() < end) Thread.sleep(20)
        }
        more(0)
        assertEquals(listOf(first.items.map { it.id }, 1, ""), listOf(posts.value.map { it.id }, page.intValue, error.value))
        more(999_999)
        assertEquals(listOf(first.items.size, 1, "版块不存在。"), listOf(posts.value.size, page.intValue, error.value))
    }
}
