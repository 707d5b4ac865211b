package com.quanevan.lxlovo.top.ui.screens

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.AppPrefs
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.launchScreen
import com.quanevan.lxlovo.top.testApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessagesScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val api = testApi(context)

    /** A new account with messages from the named senders, each "sender: texts"; the client ends logged in as it. */
    private fun userWithMessages(vararg from: Pair<String, List<String>>): Pair<User, Map<String, Int>> {
        val name = "m" + System.nanoTime() % 100_000_000
        val me = runBlocking { api.register(name, "$name@example.com", "secret123", "secret123").user }
        val ids = from.associate { (sender, texts) ->
            runBlocking { sender to api.login(sender, "${sender}12345").user.id.also { id -> texts.forEach { api.sendMessage(me.id, it) } } }
        }
        runBlocking { api.login(name, "secret123") }
        return me to ids
    }

    @Test
    fun conversationsShowTheirUnreadCountsAndOpenAThread() {
        val (_, ids) = userWithMessages("admin" to listOf("会话甲1", "会话甲2"), "mod" to listOf("会话乙"))
        val opened = mutableListOf<Int>()
        val screen = launchScreen { MessagesScreen(api, {}) { opened += it } }
        screen.waitFor("会话甲2")
        assertTrue(screen.has("会话乙") && "2" in screen.texts() && "1" in screen.texts())
        screen.click("会话甲2")
        assertEquals(listOf(ids.getValue("admin")), opened)
    }

    @Test
    fun threadSendsAMessageButNotABlankOne() {
        val (me, ids) = userWithMessages("admin" to listOf("你好呀"))
        val admin = ids.getValue("admin")
        val screen = launchScreen { MessageThreadScreen(api, admin, me, AppPrefs(context), {}) }
        screen.waitFor("你好呀")
        screen.type("发消息", "   ")
        // The send key of the keyboard reaches send() even when the button is disabled.
        screen.nodes().first { it.config.getOrNull(SemanticsActions.OnImeAction) != null }.config[SemanticsActions.OnImeAction].action!!.invoke()
        screen.idle(300)
        assertEquals(1, runBlocking { api.thread(admin) }.items.size)

        // The blank text stays in the field, which is found by it.
        screen.type("   ", "见到你很高兴")
        screen.click("发送")
        // Sent: the bubble shows and the field is cleared.
        screen.waitUntil("sent") { screen.texts().contains("见到你很高兴") && screen.has("发消息") }
        assertEquals("见到你很高兴", runBlocking { api.thread(admin) }.items.last().content)
    }

    @Test
    fun threadSetsTheRemarkReportsChosenMessagesAndSwitchesTheDisplay() {
        val (me, ids) = userWithMessages("admin" to listOf("加我领红包", "第二条"))
        val admin = ids.getValue("admin")
        val prefs = AppPrefs(context)
        val screen = launchScreen { MessageThreadScreen(api, admin, me, prefs, {}) }
        screen.waitFor("加我领红包")

        screen.click("设置")
        screen.click("备注该会话")
        screen.type("备注名", "老管理")
        screen.click("保存")
        // Saved: the dialog closes and the remark becomes the title, over the username.
        screen.waitUntil("remark") { !screen.has("备注名") && screen.texts().contains("老管理") && screen.texts().contains("admin") }
        assertEquals("老管理", runBlocking { api.messageRemark(admin) })

        screen.click("设置")
        screen.click("举报")
        screen.clickLast("加我领红包")
        screen.type("举报原因", "发广告骚扰")
        screen.click("提交举报")
        screen.waitFor("举报已提交")

        // Times and the other's avatar (admin's initial) show until switched off; the choice is kept in prefs.
        assertTrue(screen.has("刚刚") && "A" in screen.texts())
        screen.click("设置")
        screen.click("显示时间")
        screen.click("显示对方头像")
        screen.waitUntil("switched") { !screen.has("刚刚") && "A" !in screen.texts() }
        assertFalse(prefs.chatShowTime || prefs.chatShowOtherAvatar)
        assertTrue(prefs.chatShowSelfAvatar)
    }
}
