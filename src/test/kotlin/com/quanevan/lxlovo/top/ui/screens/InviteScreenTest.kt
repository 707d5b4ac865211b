/*
 * Walks the invite screen from its logged-out error through a retry after logging in. It then
 * checks the displayed code against the API, copies it to the clipboard and regenerates it. login
 * goes through the same client the screen holds, which is why a retry alone brings up the code.
 */
package com.quanevan.lxlovo.top.ui.screens

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quanevan.lxlovo.top.launchScreen
import com.quanevan.lxlovo.top.testApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InviteScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun showsCopiesAndRegeneratesTheCodeAfterARetry() {
        val api = testApi(context)
        val screen = launchScreen { InviteScreen(api, onBack = {}) }
        screen.waitFor("请先登录。")
        runBlocking { api.login("alice", "alice12345") }
        screen.click("重试")
        val code = runBlocking { api.inviteInfo() }.code
        screen.waitFor(code)
        assertTrue(screen.has("已邀请"))
        screen.click("复制邀请码")
        // The copy is checked by reading the first item of the system clipboard's primary clip.
        val clipboard = screen.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(code, clipboard.primaryClip?.getItemAt(0)?.text.toString())
        screen.click("重新生成")
        screen.waitFor("已生成新的邀请码")
        val renewed = runBlocking { api.inviteInfo() }.code
        // Regenerating must give a different code, and the screen must show the new one.
        assertNotEquals(code, renewed)
        assertTrue(screen.has(renewed))
    }
}
