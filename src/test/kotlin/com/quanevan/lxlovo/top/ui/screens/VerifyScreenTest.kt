package com.quanevan.lxlovo.top.ui.screens

import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.quanevan.lxlovo.top.launchScreen
import com.quanevan.lxlovo.top.testApi
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class VerifyScreenTest {
    @Test
    fun appliesForCertificationAndTheBetaBadgeThenChoosesTheDisplayedOne() {
        val context = RuntimeEnvironment.getApplication()
        val api = testApi(context, "alice")
        // The beta badge needs a changed avatar besides alice's verified email and level.
        runBlocking { api.uploadAvatar(Uri.fromFile(File(context.cacheDir, "a.png").apply { writeBytes(PNG_BYTES) })) }
        val screen = launchScreen { VerifyScreen(api, onBack = {}) }
        screen.waitFor("提交认证申请")
        screen.type("申请说明", "我是社区的长期开发者")
        screen.click("提交申请")
        screen.waitFor("认证申请已提交，请等待管理员审核。")
        screen.waitFor("待审核")
        screen.click("申请内测用户认证")
        screen.waitFor("已通过")
        screen.click("内测用户")
        screen.waitUntil("displayed badge") { runBlocking { api.me() }.user.displayBadgeId != 0 }
        val me = runBlocking { api.me() }
        assertEquals("beta", me.certifications.first { it.id == me.user.displayBadgeId }.type)
        // A second tap on the shown certification, once the chip shows it chosen, stops showing it.
        screen.waitUntil("chosen chip") {
            screen.nodes(merged = true).any { node ->
                node.config.getOrNull(SemanticsProperties.Selected) == true &&
                    node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "内测用户" }
            }
        }
        screen.click("内测用户")
        screen.waitUntil("no displayed badge") { runBlocking { api.me() }.user.displayBadgeId == 0 }
    }
}
