/*
 * Renders HtmlContent and BbsRichText through launchScreen, then checks the visible text and the
 * tap callbacks. Relative link and image targets, with or without a leading slash, are resolved
 * against BuildConfig.SITE_URL before they reach onLinkClick and onImageClick. The second test
 * checks that the preview dialog's download button calls onDownload once.
 */
package com.quanevan.lxlovo.top.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.quanevan.lxlovo.top.BuildConfig
import com.quanevan.lxlovo.top.launchScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HtmlContentTest {
    @Test
    fun postBodyShowsTextAndReportsAbsoluteLinkAndImageTaps() {
        val links = mutableListOf<String>()
        val images = mutableListOf<String>()
        val screen = launchScreen {
            Column {
                HtmlContent(
                    "<h2>公告</h2><p>请先阅读<a href=\"/rules\">论坛规则</a>再发帖。</p><img src=\"uploads/a.png\" alt=\"示意图\"><ul><li>第一条</li></ul>",
                    onImageClick = { images += it }, onLinkClick = { links += it },
                )
                BbsRichText("[b]加粗[/b]\n[img]x.png[/img]")
            }
        }
        screen.waitFor("请先阅读论坛规则再发帖。")
        // List items get a bullet prefix. In the BBS markup, [b] tags are dropped and an [img] tag
        // is shown as the placeholder [图片], with the newline kept.
        assertTrue(screen.texts().toString(), screen.has("• 第一条") && screen.has("加粗\n[图片]"))

        // A link is a clickable child of the text node that holds it.
        val textNode = screen.nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { "论坛规则" in it.text } }
        screen.click(textNode.children.single { it.config.getOrNull(SemanticsActions.OnClick) != null })
        screen.click("示意图")

        // trimEnd keeps the expected URLs free of a double slash whether or not SITE_URL ends in
        // one.
        val site = BuildConfig.SITE_URL.trimEnd('/')
        assertEquals(listOf("$site/rules"), links)
        assertEquals(listOf("$site/uploads/a.png"), images)
    }

    @Test
    fun imagePreviewDownloadButtonCallsOnDownload() {
        var downloads = 0
        val screen = launchScreen { ImagePreviewDialog(imageUrl = "/uploads/avatar.png", onDismiss = {}, onDownload = { downloads++ }) }
        screen.waitFor("下载")
        screen.click("下载")
        assertEquals(1, downloads)
    }
}
