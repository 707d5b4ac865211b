package com.quanevan.lxlovo.top.ui.screens

import com.quanevan.lxlovo.top.launchScreen
import com.quanevan.lxlovo.top.testApi
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class LegalScreenTest {
    @Test
    fun showsThePrivacyPolicyTermsAndDisclaimer() {
        val screen = launchScreen { activity -> LegalScreen(testApi(activity), onBack = {}) }
        screen.waitFor("我们仅收集提供论坛服务所必需的信息")
        assertTrue(screen.has("隐私政策") && screen.has("用户协议") && screen.has("免责声明"))
        assertTrue(screen.has("使用本论坛即表示你同意遵守社区规范"))
    }
}
