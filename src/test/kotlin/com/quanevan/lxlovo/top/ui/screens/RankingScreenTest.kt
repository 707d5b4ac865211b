/*
 * Checks that the ranking screen, once switched to the coin ranking, lists an account whose
 * balance was set on the test server. It also checks that tapping that account's row passes its
 * user id to the callback.
 */
package com.quanevan.lxlovo.top.ui.screens

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.quanevan.lxlovo.top.TestServer
import com.quanevan.lxlovo.top.launchScreen
import com.quanevan.lxlovo.top.testApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class RankingScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun rankingByCoinsOpensTheUserTapped() {
        // The balance is set before the client logs in, so the coin ranking shows it as 999999 金币,
        // the text waited for below.
        TestServer.server.setCoins("alice", 999_999)
        val api = testApi(context, "alice")
        // The id comes from the server's answer for the logged-in account, so the assertion
        // compares against the id the row should report.
        val aliceId = runBlocking { api.me() }.user.id
        val opened = mutableListOf<Int>()
        val screen = launchScreen { RankingScreen(api, onBack = {}) { opened += it } }
        screen.waitFor("天")
        screen.click("金币数量")
        screen.waitFor("999999 金币")
        screen.click("alice")
        assertEquals(listOf(aliceId), opened)
    }
}
