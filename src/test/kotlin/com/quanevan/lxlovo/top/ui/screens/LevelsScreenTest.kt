/*
 * Checks the levels screen and its two helper functions. dropNetwork is given a lambda that reads
 * offline, and the screen shows a network error until the flag is cleared and 重试 loads the full
 * table. The table must mark the viewer's own level and show each level's experience range.
 * levelRequirement and levelName are then called directly.
 */
package com.quanevan.lxlovo.top.ui.screens

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.quanevan.lxlovo.top.data.LevelInfo
import com.quanevan.lxlovo.top.launchScreen
import com.quanevan.lxlovo.top.testApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class LevelsScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun levelTableShowsTheOwnLevelAndEachRequirementAfterARetry() {
        val api = testApi(context)
        var offline = true
        dropNetwork(api) { offline }
        val screen = launchScreen { LevelsScreen(api, level = 2, exp = 150, onBack = {}) }
        screen.waitFor("网络连接失败")
        offline = false
        screen.click("重试")
        screen.waitFor("论坛元老")
        assertTrue(screen.has("当前 Lv.2 · 初来乍到") && screen.has("150") && screen.has("当前"))
        assertTrue(screen.has("经验 100 - 299") && screen.has("经验 3000 以上"))
    }

    @Test
    fun requirementFallsBackToTheNextMinAndNameToEmpty() {
        // With no upper bound of its own, a level ends one below the next level's minimum, so 300
        // gives 299. With no next level either, the text ends in 以上.
        assertEquals("经验 100 - 299", levelRequirement(100, null, 300))
        assertEquals("经验 100 - 199", levelRequirement(100, 199, 300))
        assertEquals("经验 3000 以上", levelRequirement(3000, null, null))
        val list = listOf(LevelInfo(1, "新手", 0, 99, "#000000"))
        assertEquals("新手", levelName(1, list))
        // A level number missing from the list gets an empty name.
        assertEquals("", levelName(7, list))
    }
}
