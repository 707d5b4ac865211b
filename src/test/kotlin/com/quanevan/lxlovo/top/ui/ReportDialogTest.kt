/*
 * Drives ReportDialog as the mod account, reporting another user, against the test server. The
 * reported user's id comes from a login with a separate ApiClient. The test then types a reason
 * that is too short, then a valid one, and asks for human review once the AI check rejects the
 * report.
 */
package com.quanevan.lxlovo.top.ui

import androidx.test.core.app.ApplicationProvider
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.launchScreen
import com.quanevan.lxlovo.top.testApi
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportDialogTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun reportsShowsTheOutcomeThenAsksForHumanReview() {
        // Only the returned user id is kept; the dialog is driven by the mod client built on the
        // next line.
        val bob = runBlocking { testApi(app); ApiClient(app).login("bob", "bob12345").user.id }
        val api = testApi(app, "mod")
        val screen = launchScreen { ReportDialog(api, type = "user", targetId = bob, targetName = "bob", onDismiss = {}) }
        screen.waitFor("举报用户")
        // Fewer than four characters, once trimmed, are refused before anything is sent.
        screen.type("举报原因", "  太短  ")
        screen.click("提交举报")
        screen.waitFor("请填写至少 4 个字的举报原因。")
        screen.type("举报原因", "他的签名让人看不懂")
        screen.click("提交举报")
        // The server's AI check rejects this reason, which brings up the option to ask for human
        // review.
        screen.waitFor("AI 初审未通过")
        screen.waitFor("举报未通过 AI 初审。")
        screen.click("申请人工审核")
        screen.waitFor("已提交人工审核申请。")
    }
}
