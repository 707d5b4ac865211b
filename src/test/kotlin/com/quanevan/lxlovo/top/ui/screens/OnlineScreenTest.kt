/*
 * Checks that the online list shows a freshly registered user, who stays logged in on the same
 * client, and that clicking that name hands exactly that user's id to the profile callback.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.test.core.app.ApplicationProvider
import com.quanevan.lxlovo.top.launchScreen
import com.quanevan.lxlovo.top.testApi
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnlineScreenTest {
    @Test
    fun onlineListShowsAnActiveUserAndOpensTheProfile() {
        val api = testApi(ApplicationProvider.getApplicationContext())
        val me = registerPeopleUser(api, "here")
        val opened = mutableListOf<Int>()
        val screen = launchScreen { OnlineScreen(api, {}) { opened += it } }
        screen.waitFor(me.username)
        screen.click(me.username)
        assertEquals(listOf(me.id), opened)
    }
}
