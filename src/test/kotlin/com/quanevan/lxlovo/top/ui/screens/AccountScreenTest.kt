package com.quanevan.lxlovo.top.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.activity.ComponentActivity
import com.quanevan.lxlovo.top.TestServer
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.launchScreen
import com.quanevan.lxlovo.top.testApi
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

internal val PNG_BYTES: ByteArray = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", Base64.DEFAULT)

/** A new account of its own, so that changes made by one test reach no other. */
internal fun freshUser(context: Context, prefix: String): Pair<ApiClient, User> {
    val name = prefix + (System.nanoTime() % 100_000)
    val api = testApi(context)
    return api to runBlocking { api.register(name, "$name@example.com", "pass12345", "pass12345", true, "") }.user
}

/** Answers the image picker the screen just opened with a small PNG file. */
internal fun pickImage(activity: ComponentActivity) {
    val file = File(activity.cacheDir, "pick.png").apply { writeBytes(PNG_BYTES) }
    val shadow = shadowOf(activity)
    shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

/** Looper time a short snackbar stays up; idling past it lets the next one show at once. */
internal const val SNACKBAR_MS = 4_500L

/** The last code the stand-in mailed to [username]. */
internal fun mailedCode(username: String): String = TestServer.server.mailsTo(username).last().substringAfter("验证码：").take(4)

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class AccountScreenTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val changed = mutableListOf<User>()
    private var verifyOpened = 0

    private lateinit var activity: ComponentActivity

    private fun launch(api: ApiClient, user: User) = launchScreen {
        activity = it
        AccountScreen(api, currentUser = user, onBack = {}, onChanged = { changed += it }, onOpenVerify = { verifyOpened++ })
    }

    @Test
    fun changesAvatarSendsVerificationRefreshesAndChangesTheEmail() {
        val (api, user) = freshUser(context, "acc")
        val screen = launch(api, user)
        screen.click("换头像")
        pickImage(activity)
        screen.waitFor("头像已更新")
        screen.idle(SNACKBAR_MS)
        assertTrue(runBlocking { api.me() }.user.avatarUrl.contains("/uploads/"))
        screen.click("发送验证")
        screen.waitFor("验证邮件已发送")
        screen.idle(SNACKBAR_MS)
        // The mailed link verifies the address; 刷新 then brings the verified user in.
        URL(TestServer.server.mailsTo(user.username).last().substringAfter("：")).readBytes()
        screen.click("刷新")
        screen.waitUntil("refreshed user") { changed.lastOrNull()?.emailVerified == true }
        screen.click("绑定邮箱")
        screen.type("邮箱", "moved-${user.username}@example.com")
        screen.type("当前密码", "pass12345")
        screen.click("确定")
        screen.waitFor("邮箱：moved-${user.username}@example.com")
        assertEquals("moved-${user.username}@example.com", runBlocking { api.me() }.user.email)
        screen.click("去认证")
        assertEquals(1, verifyOpened)
    }

    @Test
    fun changesThePasswordWithTheEmailedCodeOnly() {
        val (api, user) = freshUser(context, "pwd")
        val screen = launch(api, user)
        screen.click("修改密码")
        screen.type("当前密码", "pass12345")
        screen.type("新密码", "better12345")
        screen.type("确认新密码", "better12345")
        screen.click("获取验证码")
        screen.waitUntil("mailed code") { TestServer.server.mailsTo(user.username).any { "修改密码验证码" in it } }
        val code = mailedCode(user.username)
        screen.idle(SNACKBAR_MS)
        screen.type("验证码", code.map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        screen.click("确定")
        screen.waitFor("验证码错误。")
        screen.idle(SNACKBAR_MS)
        screen.type("验证码", code)
        screen.click("确定")
        screen.waitFor("密码已修改")
        // The new password logs in; the change ended the old sessions.
        assertEquals(user.username, runBlocking { testApi(context, user.username, "better12345").me() }.user.username)
    }

    @Test
    fun savesNotificationAndPrivacyPreferencesWithoutResettingTheRest() {
        val (api, registered) = freshUser(context, "pref")
        // A flag neither card shows must survive both saves.
        val user = runBlocking { api.updateProfile(registered.bio, true, showFavorites = false) }
        val screen = launch(api, user)
        screen.toggle("评论通知")
        screen.toggle("邮件通知")
        screen.toggle("显示官方勋章")
        // The privacy card's switch is not saved with this card, nor reported as saved.
        screen.toggle("显示粉丝列表")
        screen.click("保存偏好")
        screen.waitFor("偏好已保存")
        screen.idle(SNACKBAR_MS)
        var saved = runBlocking { api.me() }.user
        assertFalse(saved.notifyComment || saved.notifyEmail || saved.showOfficialBadge)
        assertTrue(saved.notifyMention && saved.showFollowing && saved.showFollowers)
        assertTrue(changed.last().showFollowers && !changed.last().showOfficialBadge)
        // Likewise a notification switch is not reported by the privacy card's save.
        screen.toggle("私信提醒")
        screen.click("保存隐私设置")
        screen.waitFor("隐私设置已保存")
        saved = runBlocking { api.me() }.user
        assertFalse(saved.showFollowers || saved.notifyComment || saved.showFavorites)
        assertTrue(saved.showFollowing && saved.notifyMessage)
        assertTrue(changed.last().notifyMessage && !changed.last().showFollowers)
    }
}
