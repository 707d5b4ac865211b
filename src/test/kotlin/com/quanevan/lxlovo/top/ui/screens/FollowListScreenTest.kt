/*
 * Checks the followers screen in two cases. When a follower is listed, tapping them passes their
 * id to the profile callback. When the user has hidden their followers list, the screen shows the
 * server's refusal instead of any names.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.test.core.app.ApplicationProvider
import com.quanevan.lxlovo.top.launchScreen
import com.quanevan.lxlovo.top.testApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FollowListScreenTest {
    private val api = testApi(ApplicationProvider.getApplicationContext())

    @Test
    fun followersListShowsTheFollowerAndOpensTheProfile() {
        val star = registerPeopleUser(api, "star")
        val fan = registerPeopleUser(api, "fan")
        // The follow goes through the same client that the two registrations used.
        runBlocking { api.toggleFollow(star.id) }
        val opened = mutableListOf<Int>()
        val screen = launchScreen { FollowListScreen(api, star.id, "followers", {}, { opened += it }) }
        screen.waitFor(fan.username)
        screen.click(fan.username)
        // Exactly one tap reached the callback, and it carried fan's id.
        assertEquals(listOf(fan.id), opened)
    }

    @Test
    fun hiddenListShowsTheRefusal() {
        val shy = registerPeopleUser(api, "shy")
        // Setting showFollowers to false hides the list; this change is sent right after shy
        // registers and before peek does.
        runBlocking { api.updateProfile(bio = "", showOfficialBadge = true, showFollowers = false) }
        registerPeopleUser(api, "peek")
        val screen = launchScreen { FollowListScreen(api, shy.id, "followers", {}, {}) }
        screen.waitFor("对方已隐藏粉丝列表。")
    }
}
