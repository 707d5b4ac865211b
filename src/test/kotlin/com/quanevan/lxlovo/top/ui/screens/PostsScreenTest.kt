package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.quanevan.lxlovo.top.data.Post
import com.quanevan.lxlovo.top.testApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class PostsScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Frames only as the clock is idled forward, so a spinning indicator cannot keep idle() busy forever. */
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    @After
    fun settle() = settleMainLooper()

    @Test
    fun pagesFiltersSortsAndOpensPosts() {
        // A board of its own with 16 posts, so page one holds 15 and page two the first one.
        val api = testApi(app, "admin")
        val tag = System.nanoTime() % 1_000_000
        val board = runBlocking { api.createBoard("分页$tag", "paging-$tag", "分页测试板块 $tag", "#00897B") }
        val ids = (1..16).map { runBlocking { api.createPost("分页帖子 %02d".format(it), board.id, "第 $it 篇") } }
        runBlocking { repeat(2) { api.createComment(ids[0], "评论 $it") } }

        val filter = mutableIntStateOf(board.id)
        val opened = mutableListOf<String>()
        val screen = launch {
            PostsScreen(
                client = api, reloadKey = 0, boardFilterId = filter.intValue,
                onBoardClick = { filter.intValue = it; opened += "board $it" },
                onPostClick = { opened += "post $it" }, onUserClick = { opened += "user $it" },
            )
        }
        screen.waitFor("分页帖子 16")
        assertTrue(screen.has("分页测试板块 $tag") && screen.has("共 16 篇 · 最新发布"))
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
    }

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
            loadMore(CoroutineScope(Dispatchers.Unconfined), loading, page, mutableIntStateOf(1), api, mutableIntStateOf(board),
                mutableStateOf("latest"), posts, mutableIntStateOf(0), error)
            loadMore(CoroutineScope(Dispatchers.Unconfined), loading, page, mutableIntStateOf(1), api, mutableIntStateOf(board),
                mutableStateOf("latest"), posts, mutableIntStateOf(0), error) // ignored: one is running
            val deadline = System.currentTimeMillis() + 10_000
            while (loading.value && System.currentTimeMillis() < deadline) Thread.sleep(20)
        }

        more(0)
        assertEquals(first.items.map { it.id }, posts.value.map { it.id })
        assertEquals(1, page.intValue)
        assertEquals("", error.value)

        more(999_999)
        assertEquals("版块不存在。", error.value)
        assertEquals(1, page.intValue)
        assertEquals(first.items.size, posts.value.size)
    }
}
