/*
 * Exercises the settings screen with a real AppPrefs and a test API client. Each navigation
 * callback is recorded into opened and each background-notification request into background, so a
 * test can check which rows call what, and in what order. launch builds the client for the given
 * user, or with no username for null, and hosts the screen. One test covers a muted account's
 * status, its appeal and the logout confirmation. The other covers the logged-out entry, the local
 * switches written to prefs, the navigation rows, and opening the forum home outside the app.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.material3.SnackbarHostState
import com.quanevan.lxlovo.top.BuildConfig
import com.quanevan.lxlovo.top.data.AppPrefs
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.Screen
import com.quanevan.lxlovo.top.launchScreen
import com.quanevan.lxlovo.top.testApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class SettingsScreenTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = AppPrefs(context)
    private val opened = mutableListOf<String>()
    /**
     * Holds the value each toggle of background notifications asks permission for.
     */
    private val background = mutableListOf<Boolean>()

    private fun launch(user: User?): Screen {
        // user?.username passes null when launching logged out.
        val api = testApi(context, user?.username)
        val snackbar = SnackbarHostState()
        return launchScreen {
            SettingsScreen(
                api, prefs, user, checkingUpdate = false, snackbar = snackbar,
                onBack = {}, onOpenAuth = { opened += "auth" }, onLogout = { opened += "logout" }, onOpenAccount = { opened += "account" },
                onOpenVerify = { opened += "verify" }, onOpenLegal = { opened += "legal" }, onRequestNotificationPermission = { background += it },
                onOpenNotificationSettings = { opened += "notifications" }, onCheckUpdate = { opened += "update" },
                onOpenUpdateLog = { opened += "log" }, onUserUpdated = {},
            )
        }
    }

    @Test
    fun showsTheMutedAccountAppealsAndLogsOutAfterConfirming() {
        // The account is read through its own logged-in client, so launch receives the full User
        // the server returns.
        val troll = runBlocking { testApi(context, "troll").me() }.user
        val screen = launch(troll)
        screen.waitFor("账号已被禁言")
        assertTrue(screen.has("@troll"))
        screen.click("提交申诉")
        screen.type("申诉理由", "我没有违规，请管理员复核")
        screen.click("提交")
        screen.waitFor("申诉已提交，请等待管理员处理。")
        screen.click("昵称、头像、用户名、邮箱、密码等")
        // The first tap on 退出登录 only opens the confirmation, so opened still holds just the
        // account row's entry. 取消 dismisses it, and only the second attempt, confirmed with 退出,
        // calls onLogout.
        screen.click("退出登录")
        assertEquals(listOf("account"), opened)
        screen.click("取消")
        screen.click("退出登录")
        screen.click("退出")
        assertEquals(listOf("account", "logout"), opened)
    }

    @Test
    fun loggedOutItOffersLoginAndTheLocalSwitchesAndRowsWork() {
        // Both switches start on, so each toggle below must write false.
        prefs.useInAppBrowser = true
        prefs.copyShareTitle = true
        val screen = launch(null)
        screen.click("未登录")
        screen.toggle("应用内浏览器")
        assertEquals(false, prefs.useInAppBrowser)
        screen.toggle("复制和分享标题")
        assertEquals(false, prefs.copyShareTitle)
        screen.toggle("后台通知")
        // The switch hands on the opposite of the stored setting, while prefs still holds the old
        // value at this point.
        assertEquals(listOf(!prefs.backgroundNotifications), background)
        screen.click("消息设置")
        screen.click("检查更新")
        screen.click("日志")
        screen.click("认证")
        screen.click("法律信息")
        assertEquals(listOf("auth", "notifications", "update", "log", "verify", "legal"), opened)
        // With the in-app browser now off, the forum's home opens outside the app.
        screen.click("Forum Home")
        // Robolectric records the started activity instead of launching it, so its data URI can be
        // compared with the site URL.
        assertEquals(BuildConfig.SITE_URL, shadowOf(screen.activity).nextStartedActivity.dataString)
    }
}
