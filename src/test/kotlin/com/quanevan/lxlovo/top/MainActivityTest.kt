package com.quanevan.lxlovo.top

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlarmManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsActions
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
    /**
     * These are the same stored preferences the app reads and writes, so assertions see what the
     * screens did.
     */
    private val prefs = AppPrefs(context)

    @Before
    fun loggedOutWithTheOfferedUpdateSkipped() {
        // With no login, testApi only clears stored auth, so the app starts logged out; it also
        // starts the server before the app first reads its address.
        testApi(context)
        // Marking 134 as skipped keeps the start's update dialog away unless a test clears the
        // skip.
        prefs.skippedVersionCode = 134
    }

    /**
     * The splash is recognised by a content description that holds the app's name.
     */
    private fun Screen.splashShowing() =
        nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(context.getString(R.string.app_name)) == true }

    private fun Screen.logInAsAlice() {
        type("用户名或邮箱", "alice")
        // The password follows testApi's default of the user name plus 12345.
        type("密码", "alice12345")
        click("登录")
    }

    private fun Screen.back() {
        // Goes through the dispatcher as a system back would, then idles so the resulting screen
        // is composed.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    @Test
    fun startShowsTheHomeFeedAfterTheSplash() {
        val start = SystemClock.uptimeMillis()
        val screen = launchApp()
        assertTrue(screen.splashShowing())
        screen.waitFor("欢迎来到 lxlovo 论坛")
        screen.waitUntil("the splash to go") { !screen.splashShowing() }
        assertTrue("the loaded feed, not the 6 s fallback, hides the splash", SystemClock.uptimeMillis() - start < 6000)
        println("First screen: ${screen.texts()}")
    }

    @Test
    fun composeAsksForLoginLandsOnTheEditorAndOpensThePublishedPost() {
        val screen = launchApp()
        screen.waitFor("欢迎来到 lxlovo 论坛")
        screen.click("发帖")
        screen.waitFor("登录账号")
        screen.logInAsAlice()
        screen.waitFor("给帖子起个标题")
        assertTrue(prefs.isLoggedIn)
        // For example, nanoTime 123456789 gives the suffix 56789.
        val title = "首页发的帖 ${System.nanoTime() % 100000}"
        screen.type("给帖子起个标题", title)
        // The body editor is an EditText view rather than a semantics node, so it is awaited on
        // its own.
        screen.waitUntil("the editor") { screen.editor() != null }
        screen.editor()!!.setText("正文")
        // The button, not the top bar's title of the same words.
        screen.clickButton("发布帖子")
        // All three must hold: the new title, the empty comment list of the opened post, and the
        // editor's title field gone.
        screen.waitUntil("the published post") { screen.has(title) && screen.has("还没有评论") && !screen.has("给帖子起个标题") }
        // Publishing left only Main beneath the post: back shows neither the post nor the editor.
        screen.back()
        screen.waitUntil("the post to close") { !screen.has("还没有评论") && !screen.has("给帖子起个标题") }
        // The activity is still running, so that back press was handled inside the app.
        assertFalse(screen.activity.isFinishing)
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
        // Two "文章" texts are the bottom-bar label plus the Articles title; on Home only the label
        // remains.
        screen.waitUntil("the Articles title") { screen.texts().count { it == "文章" } == 2 }
        screen.back()
        screen.waitUntil("the Home tab") { screen.texts().count { it == "文章" } == 1 }
        assertFalse(screen.activity.isFinishing)
        screen.back()
        // A back on Home is not handled by the app, so the activity finishes.
        assertTrue(screen.activity.isFinishing)
    }

    /** The Articles tab shows, filtered by the board whose description its header card holds; no route is open. */
    private fun Screen.waitForArticlesOf(description: String) = waitUntil("the Articles tab of \"$description\"") {
        // No "详情" text means no post is open over the tab.
        texts().count { it == "文章" } == 2 && has(description) && !has("搜索帖子、用户或版块") && "详情" !in texts()
    }

    /** Home's chip of [board]: the clickable node holding the board's name and its post count (a post card's pill has no count). */
    private fun Screen.clickBoardChip(board: String) {
        // first throws when no node matches, which fails the test.
        val chip = nodes().first { n ->
            val texts = n.children.mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text }
            // The " 篇" suffix marks a chip's post count and tells it apart from a post card's
            // board pill.
            n.config.getOrNull(SemanticsActions.OnClick) != null && board in texts && texts.any { it.endsWith(" 篇") }
        }
        click(chip)
    }

    @Test
    fun homeAndSearchLeadToTheLinkThePostAndTheArticlesOfABoard() {
        val screen = launchApp()
        // The carousel slide's own title: the post named like it also shows on Articles, which may load before Home.
        screen.waitUntil("Home's carousel") { "欢迎来到 lxlovo" in screen.texts() }
        screen.click("欢迎来到 lxlovo")
        // The tap starts an activity, which the shadow records instead of launching.
        val link = shadowOf(screen.activity).nextStartedActivity
        // The URL comes from the in-app browser extra or from the ACTION_VIEW data, the two paths
        // openUrl takes.
        assertEquals("${BuildConfig.SITE_URL}post.php?id=1", link.getStringExtra(UpdateBrowserActivity.EXTRA_URL) ?: link.dataString)
        screen.clickBoardChip("技术交流")
        screen.waitForArticlesOf("编程、开发与工具讨论")
        screen.click("Jetpack Compose 列表卡顿怎么排查")
        screen.waitUntil("the post") { "详情" in screen.texts() }
        screen.back()

        // A board found by search: its description, which Home does not show, is the one place to tap.
        screen.click("搜索")
        screen.type("搜索帖子、用户或版块", "好用的资料")
        screen.click("开始搜索")
        // Waits for the board results before tapping one.
        screen.waitFor("版块 1")
        screen.click("好用的资料、工具与教程")
        screen.waitForArticlesOf("好用的资料、工具与教程")
    }

    @Test
    fun logoutFromSettingsEndsTheSession() {
        // Logging in over the API before launch makes the app start with alice's session.
        testApi(context, "alice")
        val screen = launchApp()
        screen.waitFor("喜欢写代码和记笔记。")
        screen.click("我的")
        // Records how many me requests were served so far, so the wait below can count the two
        // that settings causes.
        val meServed = TestServer.server.served("me")
        screen.click("设置")
        // Settings refreshes me, and the refreshed user reloads me once more; the session ends after both have
        // answered (the hidden Profile tab shows the user again once loading ends), as a user's later tap would.
        screen.waitUntil("settings' refresh of me") { TestServer.server.served("me") >= meServed + 2 && screen.has("喜欢写代码和记笔记。") }
        screen.click("退出登录")
        // The first tap opens a confirmation and this one confirms it.
        screen.click("退出")
        screen.waitFor("已退出登录")
        assertFalse(prefs.isLoggedIn)
        screen.waitFor("还没有登录")
    }

    @Test
    fun theMessageSettingsBackgroundSwitchTakesEffectBeforeSave() {
        testApi(context, "alice")
        val screen = launchApp()
        screen.click("我的")
        screen.waitFor("喜欢写代码和记笔记。")
        screen.click("设置")
        screen.click("消息设置")
        screen.waitUntil("the message settings") { screen.has("签到提醒") && !screen.has("退出登录") }
        assertTrue(prefs.backgroundNotifications)
        screen.toggle("后台通知")
        // The pref changed as soon as the switch flipped, with no save step.
        assertFalse(prefs.backgroundNotifications)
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
        // Only after the check has finished, which this pref marks, does the dialog's absence show
        // anything.
        skipped.waitUntil("the update check") { prefs.hasBrowserPreference }
        assertFalse(skipped.has("发现新版本"))
        // The second launch in the same test checks again without the skip.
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
        // A manual check offers the update that the start passed over as skipped.
        screen.click("检查更新")
        screen.waitFor("发现新版本 v1.6.0")
    }

    @Test
    fun aBoardPickedFromAllBoardsFiltersTheArticlesTab() {
        val screen = launchApp()
        screen.waitFor("热门板块")
        // The screen is already up, so Home loaded before these posts existed.
        val bob = testApi(context, "bob")
        val boards = runBlocking { bob.boards() }
        val tech = "技术新帖 ${System.nanoTime() % 100000}"
        val share = "资源新帖 ${System.nanoTime() % 100000}"
        runBlocking {
            bob.createPost(tech, boards.first { it.name == "技术交流" }.id, "正文")
            bob.createPost(share, boards.first { it.name == "资源分享" }.id, "正文")
        }
        // Clears the session that bob's login left in the shared prefs, so the app stays logged
        // out.
        prefs.clearAuth()
        screen.click("全部")
        // The board's description shows on its card in the list only, not on the home chips beneath.
        screen.waitFor("编程、开发与工具讨论")
        screen.click("编程、开发与工具讨论")
        screen.waitUntil("the Articles tab") { screen.texts().count { it == "文章" } == 2 }
        // Exact texts: the leaving board list still shows each board's latest title after "最新：".
        screen.waitUntil("the tech post") { tech in screen.texts() }
        // The resource post sits in another board, so the filter leaves it out.
        assertFalse(share in screen.texts())
    }

    @Test
    fun refreshShowsNewPostsAndTheProfileTabHidesCompose() {
        val screen = launchApp()
        screen.waitFor("欢迎来到 lxlovo 论坛")
        val title = "刷新后可见 ${System.nanoTime() % 100000}"
        // The post goes to board id 1, and Home shows it only after the refresh below.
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
        // Both are set before launch, so the start itself applies the icon and schedules the
        // reminder.
        prefs.appIconStyle = "alt"
        prefs.checkinReminderEnabled = true
        val asking = launchApp()
        // The alt style leaves LauncherAlt explicitly enabled through AppIconManager.
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, context.packageManager.getComponentEnabledSetting(ComponentName(context, "$PACKAGE.LauncherAlt")))
        // Exactly one alarm, the one set by CheckinReminderScheduler.
        assertEquals(1, shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.size)
        asking.waitUntil("the notification permission request") {
            shadowOf(asking.activity).lastRequestedPermission?.requestedPermissions?.contains(POST_NOTIFICATIONS) == true
        }
        // While the permission is only being requested, no service has started.
        assertEquals(null, shadowOf(context).peekNextStartedService())

        shadowOf(context).grantPermissions(POST_NOTIFICATIONS)
        // A new launch with the permission already granted starts MessageService.
        val permitted = launchApp()
        permitted.waitUntil("the message service") { shadowOf(context).peekNextStartedService()?.component?.className == MessageService::class.java.name }
    }

    private companion object {
        /**
         * The package used to name the launcher alias components.
         */
        const val PACKAGE = "com.quanevan.lxlovo.top"
    }
}
