package com.quanevan.lxlovo.top

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlarmManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.quanevan.lxlovo.top.data.AppPrefs
import com.quanevan.lxlovo.top.notify.MessageService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = AppPrefs(context)

    @Before
    fun loggedOutWithTheOfferedUpdateSkipped() {
        testApi(context)
        prefs.skippedVersionCode = 134
    }

    private fun Screen.splashShowing() =
        nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(context.getString(R.string.app_name)) == true }

    private fun Screen.logInAsAlice() {
        type("用户名或邮箱", "alice")
        type("密码", "alice12345")
        click("登录")
    }

    private fun Screen.back() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    @Test
    fun startShowsTheHomeFeedAfterTheSplash() {
        val screen = launchApp()
        assertTrue(screen.splashShowing())
        screen.waitFor("欢迎来到 lxlovo 论坛")
        screen.waitUntil("the splash to go") { !screen.splashShowing() }
        println("First screen: ${screen.texts()}")
    }

    @Test
    fun composeAsksForLoginAndLandsOnTheEditorAfterIt() {
        val screen = launchApp()
        screen.waitFor("欢迎来到 lxlovo 论坛")
        screen.click("发帖")
        screen.waitFor("登录账号")
        screen.logInAsAlice()
        screen.waitFor("给帖子起个标题")
        assertTrue(prefs.isLoggedIn)
        screen.back()
        screen.waitUntil("the editor to close") { !screen.has("给帖子起个标题") && !screen.has("登录账号") }
    }

    @Test
    fun backLeavesARouteThenGoesHomeThenCloses() {
        val screen = launchApp()
        screen.waitFor("欢迎来到 lxlovo 论坛")
        screen.click("搜索")
        screen.waitFor("搜索帖子、用户或版块")
        screen.back()
        screen.waitUntil("search to close") { !screen.has("搜索帖子、用户或版块") }
        screen.click("文章")
        screen.waitUntil("the Articles title") { screen.texts().count { it == "文章" } == 2 }
        screen.back()
        screen.waitUntil("the Home tab") { screen.texts().count { it == "文章" } == 1 }
        assertFalse(screen.activity.isFinishing)
        screen.back()
        assertTrue(screen.activity.isFinishing)
    }

    @Test
    fun logoutFromSettingsEndsTheSession() {
        testApi(context, "alice")
        val screen = launchApp()
        screen.click("我的")
        screen.waitFor("喜欢写代码和记笔记。")
        screen.click("设置")
        screen.waitFor("退出登录")
        screen.click("退出登录")
        screen.click("退出")
        screen.waitFor("已退出登录")
        assertFalse(prefs.isLoggedIn)
        screen.waitFor("还没有登录")
    }

    @Test
    fun anExpiredLoginIsDroppedWhenMeAnswers401() {
        prefs.authToken = "expired"
        val screen = launchApp()
        screen.waitUntil("the login to be dropped") { !prefs.isLoggedIn }
        screen.click("我的")
        screen.waitFor("还没有登录")
    }

    @Test
    fun theUpdateDialogShowsUnlessThatVersionWasSkipped() {
        val skipped = launchApp()
        skipped.waitUntil("the update check") { prefs.hasBrowserPreference }
        assertFalse(skipped.has("发现新版本"))
        prefs.clearSkippedVersion()
        val screen = launchApp()
        screen.waitFor("发现新版本 v1.6.0")
    }

    @Test
    fun loginFromSettingsReturnsThereToOpenTheAccountAndAManualCheckOffersEvenASkippedUpdate() {
        val screen = launchApp()
        screen.click("我的")
        screen.waitFor("还没有登录")
        screen.click("设置")
        screen.click("未登录")
        screen.logInAsAlice()
        screen.waitFor("昵称、头像、用户名、邮箱、密码等")
        screen.waitFor("欢迎回来")
        screen.click("昵称、头像、用户名、邮箱、密码等")
        screen.waitFor("账户设置")
        screen.back()
        screen.waitUntil("the account screen to close") { !screen.has("账户设置") }
        screen.waitUntil("the start's update check") { prefs.hasBrowserPreference }
        assertFalse(screen.has("发现新版本"))
        screen.click("检查更新")
        screen.waitFor("发现新版本 v1.6.0")
    }

    @Test
    fun aBoardPickedFromAllBoardsFiltersTheArticlesTab() {
        val screen = launchApp()
        screen.waitFor("热门板块")
        val bob = testApi(context, "bob")
        val boards = runBlocking { bob.boards() }
        val tech = "技术新帖 ${System.nanoTime() % 100000}"
        val share = "资源新帖 ${System.nanoTime() % 100000}"
        runBlocking {
            bob.createPost(tech, boards.first { it.name == "技术交流" }.id, "正文")
            bob.createPost(share, boards.first { it.name == "资源分享" }.id, "正文")
        }
        prefs.clearAuth()
        screen.click("全部")
        // The board's description shows on its card in the list only, not on the home chips beneath.
        screen.waitFor("编程、开发与工具讨论")
        screen.click("编程、开发与工具讨论")
        screen.waitUntil("the Articles tab") { screen.texts().count { it == "文章" } == 2 }
        // Exact texts: the leaving board list still shows each board's latest title after "最新：".
        screen.waitUntil("the tech post") { tech in screen.texts() }
        assertFalse(share in screen.texts())
    }

    @Test
    fun refreshShowsNewPostsAndTheProfileTabHidesCompose() {
        val screen = launchApp()
        screen.waitFor("欢迎来到 lxlovo 论坛")
        val title = "刷新后可见 ${System.nanoTime() % 100000}"
        runBlocking { testApi(context, "bob").createPost(title, 1, "正文") }
        prefs.clearAuth()
        screen.click("刷新")
        screen.waitFor(title)
        assertTrue("发帖" in screen.texts())
        screen.click("我的")
        screen.waitUntil("the compose button to hide") { "发帖" !in screen.texts() }
    }

    @Test
    fun aLoggedInStartAppliesTheIconSchedulesTheReminderAndStartsMessagingOncePermitted() {
        testApi(context, "alice")
        prefs.appIconStyle = "alt"
        prefs.checkinReminderEnabled = true
        val asking = launchApp()
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, context.packageManager.getComponentEnabledSetting(ComponentName(context, "$PACKAGE.LauncherAlt")))
        assertEquals(1, shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.size)
        asking.waitUntil("the notification permission request") {
            shadowOf(asking.activity).lastRequestedPermission?.requestedPermissions?.contains(POST_NOTIFICATIONS) == true
        }
        assertEquals(null, shadowOf(context).peekNextStartedService())

        shadowOf(context).grantPermissions(POST_NOTIFICATIONS)
        val permitted = launchApp()
        permitted.waitUntil("the message service") { shadowOf(context).peekNextStartedService()?.component?.className == MessageService::class.java.name }
    }

    private companion object {
        const val PACKAGE = "com.quanevan.lxlovo.top"
    }
}
