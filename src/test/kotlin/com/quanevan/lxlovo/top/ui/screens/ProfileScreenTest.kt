/*
 * Tests ProfileScreen hosted the way the shell holds it. The user, me data and loading flag live
 * in fields as Compose state, so changing them recomposes the open screen. Every navigation
 * callback appends a tag to calls. signIn logs in or registers on the client and fills that state,
 * and onRefreshMe reloads it with loading set meanwhile. Assertions compare the ordered calls list
 * and the state after server round trips.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import com.quanevan.lxlovo.top.Screen
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.MeData
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.launchScreen
import com.quanevan.lxlovo.top.testApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest : TabScreenTest() {
    /**
     * Filled by every callback in click order and empty until one fires, which the check-in test
     * relies on.
     */
    private val calls = mutableListOf<String>()
    private val user = mutableStateOf<User?>(null)
    private val data = mutableStateOf<MeData?>(null)
    private val loading = mutableStateOf(false)

    /** The profile tab as the shell holds it: onRefreshMe reloads me with loading set meanwhile. */
    private fun profile(api: ApiClient, loggedIn: MutableState<Boolean> = mutableStateOf(true)): Screen = launchScreen {
        val scope = rememberCoroutineScope()
        fun call(name: String): () -> Unit = { calls += name }
        ProfileScreen(
            api, user.value, data.value, loading.value, loggedIn.value,
            onLogin = call("login"), onNotifications = call("notifications"), onMessages = call("messages"),
            onSettings = call("settings"), onEditProfile = call("edit"), onFavorites = call("favorites"),
            onMyPosts = call("my posts"), onBoards = call("boards"), onOnline = call("online"),
            onAbout = call("about"), onRanking = call("ranking"), onShop = call("shop"),
            onLevels = call("levels"), onInvite = call("invite"),
            onOpenFollows = { id, type -> calls += "$type $id" }, onPostClick = { calls += "post $it" },
            onUserClick = { calls += "user $it" }, onUserUpdated = { user.value = it },
            onRefreshMe = {
                loading.value = true
                scope.launch { data.value = api.me(); user.value = data.value?.user; loading.value = false }
            },
        )
    }

    /** Signs in a seed user, or registers a new one (unverified email, never checked in) when login is null. */
    private fun signIn(api: ApiClient, login: String? = null) {
        // A name from nanoTime keeps newly registered users apart between runs.
        val name = login ?: "u${System.nanoTime() % 100_000_000}"
        runBlocking {
            // Seed users sign in with their name plus 12345, e.g. alice with alice12345.
            if (login != null) api.login(login, "${login}12345") else api.register(name, "$name@example.com", "secret123", "secret123")
            data.value = api.me()
        }
        // data.value is filled inside the block above, so this !! throws only if me() gave none.
        user.value = data.value!!.user
    }

    @Test
    fun loggedOutPromptThenTheSignedInUsersCardsAndEntries() {
        val api = testApi(app)
        val loggedIn = mutableStateOf(true)
        // With loading set, the screen shows a spinner rather than the logged-out prompt; only
        // clearing loggedIn brings the prompt.
        loading.value = true
        val screen = profile(api, loggedIn)
        assertFalse("a session being loaded shows a spinner", screen.has("还没有登录"))
        loggedIn.value = false
        screen.waitFor("还没有登录")
        screen.click("登录 / 注册")
        screen.click("设置")

        // Clearing loading and filling user and data signs the open screen in without launching it
        // again.
        loading.value = false
        signIn(api, "alice")
        screen.waitFor("喜欢写代码和记笔记。")
        assertTrue(screen.has("Lv.2") && screen.has("邮箱已验证") && !screen.has("邮箱尚未验证"))
        // These card entries are reachable without scrolling; the longer list below is scrolled to
        // before each click.
        for (entry in listOf("编辑资料", "金币", "粉丝", "关注", "帖子", "收藏")) screen.click(entry)
        val entries = listOf("排行榜", "会员商城", "用户等级", "邀请好友", "通知中心", "私信", "我的收藏", "我的帖子", "版块", "在线用户", "关于社区", "设置", "大家平时用什么笔记软件？")
        for (entry in entries) {
            screen.scrollUntil(entry)
            screen.click(entry)
        }
        // Tags follow click order exactly: follow entries log their type and user id, and the last
        // one is the post clicked in the list.
        assertEquals(listOf("login", "settings", "edit", "shop", "followers 3", "following 3", "my posts", "favorites",
            "ranking", "shop", "levels", "invite", "notifications", "messages", "favorites", "my posts", "boards", "online", "about", "settings", "post 2"), calls)

        // Switching to the troll seed account shows the muted notice with its reason and an empty
        // post list.
        signIn(api, "troll")
        screen.scrollUntil("账号已被禁言")
        assertTrue(screen.has("多次发布广告"))
        screen.scrollUntil("还没有发帖")
    }

    @Test
    fun checkInUpdatesTheUserOnceAndIsRefusedTheSameDay() {
        val api = testApi(app)
        // A newly registered user has an unverified email, so the banner shows until 我知道了
        // dismisses it.
        signIn(api)
        val screen = profile(api)
        screen.waitFor("邮箱尚未验证。部分发帖、评论功能可能受限，请前往网站完成验证。")
        screen.click("我知道了")
        screen.waitUntil("the banner to go") { !screen.has("邮箱尚未验证") }

        screen.scrollUntil("每日签到")
        screen.click("签到")
        // The check-in calls onRefreshMe, so the wait needs checkedInToday from the reloaded data
        // and loading cleared before the streak is read.
        screen.waitUntil("me refreshed after the check-in") { data.value!!.checkedInToday && !loading.value }
        assertEquals(1, user.value!!.checkinStreak)
        screen.scrollUntil("今天已签到 · 连续 1 天")
        assertTrue(screen.has("今日已签到"))

        // A second check-in the same day is refused: the error is kept and the busy flag cleared.
        val message = mutableStateOf<String?>(null)
        val error = mutableStateOf<String?>(null)
        val busy = mutableStateOf(true)
        // busy starts true to show the refusal still clears it; neither callback runs, so calls
        // stays empty and message stays null.
        runBlocking { performCheckin(api, { calls += "updated" }, { calls += "refreshed" }, message, error, busy) }
        assertEquals("今天已经签到过了，明天再来吧。", error.value)
        assertTrue(message.value == null && !busy.value && calls.isEmpty())
    }

    @Test
    fun calendarChecksInAndClosesThenShowsTheDay() {
        val api = testApi(app)
        signIn(api)
        val screen = profile(api)
        screen.waitFor("我知道了")
        screen.scrollUntil("每日签到")
        screen.click("每日签到")
        screen.waitFor("签到日历")
        // Before any check-in the week reads 0/7; after checking in from the full calendar it
        // reads 1/7.
        assertTrue(screen.has("0/7 天"))
        screen.click("查看完整日历")
        screen.waitFor("已签 0 天")
        screen.click("立即签到")
        // 立即签到 closes the calendar and refreshes me, and all three must hold before the streak is
        // read.
        screen.waitUntil("the calendar to close after the check-in") { !screen.has("签到日历") && data.value!!.checkedInToday && !loading.value }
        assertEquals(1, user.value!!.checkinStreak)
        screen.scrollUntil("今日已签到")
        screen.click("每日签到")
        screen.waitFor("签到日历")
        assertTrue(screen.has("1/7 天"))
    }
}
