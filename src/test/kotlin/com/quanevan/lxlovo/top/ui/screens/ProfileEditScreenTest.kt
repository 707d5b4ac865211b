/*
 * Walks one fresh user through the profile editor in a fixed order: avatar upload, bio, a username
 * change with an emailed code, then a password change with a second code. After each step it
 * checks the onSaved callbacks or the server's me(). Later steps depend on earlier ones: the
 * password code is mailed to the new name.
 */
package com.quanevan.lxlovo.top.ui.screens

import android.content.Context
import androidx.activity.ComponentActivity
import com.quanevan.lxlovo.top.TestServer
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class ProfileEditScreenTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun changesAvatarBioAndUsernameWithTheEmailedCode() {
        val (api, registered) = freshUser(context, "edit")
        // showFavorites is set to false first, so the later bio save can be shown to leave it
        // alone.
        val user = runBlocking { api.updateProfile(registered.bio, true, showFavorites = false) }
        val saved = mutableListOf<User>()
        lateinit var activity: ComponentActivity
        // The activity is captured so pickImage can answer the image picker on it.
        val screen = launchScreen { activity = it; ProfileEditScreen(api, currentUser = user, onBack = {}, onSaved = { saved += it }) }

        screen.click("更换头像")
        pickImage(activity)
        screen.waitFor("头像已更新")
        assertTrue(saved.last().avatarUrl.contains("/uploads/"))

        // The bio keeps its first 80 characters, and the flags it does not show stay as they were.
        screen.type("个人简介（80字以内）", "简".repeat(90))
        screen.waitFor("80 / 80")
        screen.click("保存简介")
        screen.waitFor("简介已保存")
        val me = runBlocking { api.me() }.user
        assertEquals("简".repeat(80), me.bio)
        assertFalse(me.showFavorites)

        val newName = "renamed" + (System.nanoTime() % 10_000)
        screen.click("发送账号验证码")
        screen.waitFor("验证码已发送至")
        screen.type("新账号名", newName)
        // The code is read from the last mail to the old username: the text after 验证码：, cut to 4
        // characters.
        screen.type("邮箱验证码", TestServer.server.mailsTo(user.username).last().substringAfter("验证码：").take(4))
        screen.click("保存账号")
        screen.waitFor("用户名已更新。")
        assertEquals(newName, runBlocking { api.me() }.user.username)
        assertEquals(newName, saved.last().username)

        // The password card mails its own code, typed into the card's code field (the last of the two).
        screen.type("旧密码", "pass12345")
        screen.type("新密码", "better12345")
        screen.type("确认新密码", "better12345")
        screen.click("发送改密验证码")
        screen.waitFor("验证码已发送到邮箱")
        screen.type(screen.last("邮箱验证码"), mailedCode(newName))
        screen.click("保存密码")
        screen.waitFor("密码已更新，请使用新密码重新登录。")
        // A new client logging in with the new name and password confirms the change on the
        // server.
        assertEquals(newName, runBlocking { testApi(context, newName, "better12345").me() }.user.username)
    }
}
