package com.quanevan.lxlovo.top.ui.screens

import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.launchScreen
import com.quanevan.lxlovo.top.testApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class AuthScreenTest {
    private var authed: Pair<User, String>? = null
    private var legalOpened = 0

    private fun launch() = launchScreen { activity ->
        AuthScreen(testApi(activity), onAuthed = { u, m -> authed = u to m }, onBack = {}, onOpenLegal = { legalOpened++ })
    }

    @Test
    fun loginShowsTheServersRefusalThenLogsIn() {
        val screen = launch()
        screen.type("用户名或邮箱", "alice")
        screen.type("密码", "wrong-password1")
        screen.click("登录")
        screen.waitFor("用户名或密码错误。")
        screen.type("密码", "alice12345")
        screen.click("登录")
        screen.waitUntil("login") { authed != null }
        assertEquals("alice", authed!!.first.username)
        assertTrue(authed!!.second.contains("欢迎回来"))
    }

    @Test
    fun registerAnswersAnEmptyFieldThenRegistersWithAnInviteCode() {
        val inviter = testApi(RuntimeEnvironment.getApplication(), "bob")
        val code = runBlocking { inviter.inviteInfo() }
        val screen = launch()
        screen.click("没有账号？立即注册")
        screen.click("用户协议和隐私政策")
        assertEquals(1, legalOpened)
        screen.click("注册")
        screen.waitFor("请先阅读并同意用户协议和隐私政策。")
        screen.click("我已阅读并同意")
        screen.click("注册")
        screen.waitFor("用户名需为 3-16 位中文、字母、数字、下划线或连字符。")
        screen.type("用户名", "newcomer1")
        screen.type("邮箱", "newcomer1@example.com")
        screen.type("密码", "newpass123")
        screen.type("确认密码", "newpass123")
        screen.type("邀请码（选填）", code.code)
        screen.click("注册")
        screen.waitUntil("registration") { authed != null }
        assertEquals("newcomer1", authed!!.first.username)
        val after = runBlocking { testApi(RuntimeEnvironment.getApplication(), "bob").inviteInfo() }
        assertEquals(code.invitedCount + 1, after.invitedCount)
    }
}
