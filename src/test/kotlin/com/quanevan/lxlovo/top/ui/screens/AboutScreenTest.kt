/*
 * Renders AboutScreen for a logged-in account and checks its sections. It also checks that tapping
 * a user or a friend link goes to the caller's callbacks rather than being handled by the screen.
 * The h2000dp qualifier gives a tall screen, so the lower sections are laid out and can be found
 * and clicked without scrolling.
 */
package com.quanevan.lxlovo.top.ui.screens

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.quanevan.lxlovo.top.launchScreen
import com.quanevan.lxlovo.top.testApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class AboutScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun showsTheSiteAndHandsUsersAndFriendLinksToTheCaller() {
        val api = testApi(context, "alice")
        // Her id is read through me(), to compare with what onOpenUser receives.
        val aliceId = runBlocking { api.me() }.user.id
        val users = mutableListOf<Int>()
        val urls = mutableListOf<String>()
        val screen = launchScreen { AboutScreen(api, onBack = {}, onOpenUser = { users += it }, onOpenUrl = { urls += it }) }
        screen.waitFor("轻松友好")
        assertTrue(screen.has("今日签到") && screen.has("在线用户"))
        // The viewer was seen last, so she leads the online row.
        screen.click("alice")
        assertEquals(listOf(aliceId), users)
        // The friend link's URL goes to onOpenUrl unchanged.
        screen.click("Kotlin 官网")
        assertEquals(listOf("https://kotlinlang.org/"), urls)
    }
}
