/*
 * Tests the home feed through HomeScreen's callbacks. Each callback appends a labelled entry to
 * calls, so a whole run of taps can be checked against one ordered list; loaded counts the
 * initial-load signals. The first test walks every section of the feed. The second makes the
 * server's next home request fail and then retries. It then adds a post as admin and finds it only
 * after a simulated pull to refresh, deleting the post at the end.
 */
package com.quanevan.lxlovo.top.ui.screens

import android.os.SystemClock
import android.view.MotionEvent
import com.quanevan.lxlovo.top.Screen
import com.quanevan.lxlovo.top.TestServer
import com.quanevan.lxlovo.top.launchScreen
import com.quanevan.lxlovo.top.testApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest : TabScreenTest() {
    private val calls = mutableListOf<String>()
    private var loaded = 0

    private fun home(): Screen {
        val api = testApi(app)
        return launchScreen {
            HomeScreen(
                client = api, reloadKey = 0,
                onPostClick = { calls += "post $it" }, onUserClick = { calls += "user $it" },
                onBoardClick = { calls += "board ${it.name}" }, onAllBoards = { calls += "boards" },
                onViewAllPosts = { calls += "all posts" }, onOpenUrl = { calls += "link $it" },
                onInitialLoaded = { loaded++ },
            )
        }
    }

    /** A finger dragging down from the top of the feed, as a pull to refresh. */
    private fun Screen.pullDown() {
        // Touches go straight to the window's decor view, starting 200 px from the top and moving
        // down one step per event.
        val view = activity.window.decorView
        // Each step is 40 dp in pixels, so the twelve moves drag 480 dp at any screen density.
        val step = view.resources.displayMetrics.density * 40
        val start = SystemClock.uptimeMillis()
        fun send(action: Int, i: Int) =
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 16L, action, view.width / 2f, 200f + i * step, 0))
        send(MotionEvent.ACTION_DOWN, 0)
        // Event times advance 16 ms per step, and the looper is idled by the same amount, so the
        // moves arrive spaced as a drag.
        for (i in 1..12) { send(MotionEvent.ACTION_MOVE, i); idle(16) }
        send(MotionEvent.ACTION_UP, 12)
        idle()
    }

    @Test
    fun feedShowsItsSectionsAndEachTapReachesItsCallback() {
        val screen = home()
        screen.waitFor("热门板块")
        // The initial-load callback fired once, when the feed first appeared.
        assertEquals(1, loaded)
        // The carousel first, before its 5 s auto-advance turns the page.
        screen.click("欢迎来到 lxlovo")
        screen.click("社区规范更新")
        screen.waitFor("为营造良好氛围，请勿发布广告和引战内容。")
        screen.click("关闭")
        screen.click("综合讨论")
        screen.click("全部")
        // With the pinned post (the welcome post, id 1) at the top, the next 全部 is that of a post list.
        screen.scrollToKey("pinned-1")
        screen.click("全部")
        for (text in listOf("置顶帖子", "最新主题", "热门主题", "精华帖子", "随便看看", "社区数据")) screen.scrollUntil(text)
        screen.scrollUntil("大家平时用什么笔记软件？")
        screen.click("大家平时用什么笔记软件？")
        screen.scrollUntil("bob")
        screen.click("bob")
        // Of the taps above, the notice that opens a dialog and its 关闭 add nothing, so six
        // callback taps give these six entries in order.
        assertEquals(listOf("link post.php?id=1", "board 综合讨论", "boards", "all posts", "post 2", "user 4"), calls)
    }

    @Test
    fun errorOffersRetryAndPullToRefreshShowsNewPosts() {
        // failNext makes only the next home request fail, so the first load shows the error and
        // does not count as loaded.
        TestServer.server.failNext("home")
        val screen = home()
        screen.waitFor("服务器暂时不可用，请稍后再试。")
        assertEquals(0, loaded)
        screen.click("重试")
        screen.waitFor("热门板块")
        assertEquals(1, loaded)

        val api = testApi(app, "admin")
        val title = "刷新后出现的新帖 ${System.nanoTime()}"
        val id = runBlocking { api.createPost(title, 1, "下拉刷新可以看到这篇。") }
        // The new post is absent until the feed reloads.
        assertFalse(screen.has(title))
        // Deleted at the end: other tests read the newest posts of the shared stand-in.
        try { screen.pullDown(); screen.scrollUntil(title) } finally { runBlocking { api.deletePost(id) } }
        assertEquals("a pull to refresh does not signal the initial load again", 1, loaded)
    }
}
