/*
 * Drives the post editor end to end, with pictures supplied by a content provider. images()
 * registers the provider, and image() writes a PNG file and returns a uri that the provider
 * serves. Screen.pick taps a button, checks that the tap started a content picker, and returns the
 * file as the picker's result. The tests publish a new post with bold text, a cover and two inline
 * images, then edit a post and remove its cover. They also check that a short title or an empty
 * body is refused before anything is created, comparing the post count before and after.
 */
package com.quanevan.lxlovo.top.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.style.ImageSpan
import androidx.test.core.app.ApplicationProvider
import com.quanevan.lxlovo.top.Screen
import com.quanevan.lxlovo.top.data.ApiClientTest
import com.quanevan.lxlovo.top.launchScreen
import com.quanevan.lxlovo.top.testApi
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComposePostScreenTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun images() {
        // Registers the test FileProvider under the authority that image() writes into its uris;
        // the screen reads picked files through it.
        Robolectric.setupContentProvider(ApiClientTest.FileProvider::class.java, "lxlovo.test")
    }

    /** A content uri of a small PNG the test writes, as the system picker would hand back. */
    private fun image(): Uri {
        // The bytes begin with the PNG signature letters, followed by a few filler bytes. Each
        // call makes a new temp file, so one pick never overwrites another.
        val file = File.createTempFile("pick", ".png").apply { writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)) }
        // The file's path becomes the uri path, and the mime type travels in the query.
        return Uri.parse("content://lxlovo.test${file.path}?type=image/png")
    }

    /** Taps a button through [tap], which opens the picker, and feeds the picker's result back. */
    private fun Screen.pick(tap: Screen.() -> Unit) {
        tap()
        // nextStartedActivityForResult takes the intent off the queue, so each pick answers only
        // the launch that its own tap caused.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(image()))
    }

    @Test
    fun publishesANewPostWithBoardTitleBodyCoverAndInlineImage() {
        val api = testApi(context, "alice")
        var published = 0
        val screen = launchScreen { ComposePostScreen(api, onBack = {}, onPublished = { published = it }) }
        screen.waitFor("技术交流")
        screen.click("技术交流")
        screen.type("给帖子起个标题", "组合新帖")
        // The rich editor appears only after composition, so the test polls for it before calling
        // setText.
        screen.waitUntil("the editor") { screen.editor() != null }
        screen.editor()!!.setText("组合正文")
        // The toolbar's first button (its label is blank here) sets the selection in bold.
        screen.editor()!!.selectAll()
        screen.clickButton("")
        // Counts the ImageSpans across the whole body; each inline image that lands in the editor
        // adds one.
        fun images() = screen.editor()!!.text.getSpans(0, screen.editor()!!.length(), ImageSpan::class.java).size
        // The toolbar's last action (its label is blank here too) puts the picked image into the body, not the cover.
        screen.pick { click(buttons("").last()) }
        screen.waitUntil("the toolbar's image") { images() == 1 }
        // The cover is still empty after the toolbar pick, which shows that image went into the
        // body.
        assertTrue(screen.has("暂未选择封面图"))
        screen.pick { click("选择图片") }
        screen.waitFor("移除")
        screen.pick { click("上传正文图片") }
        screen.waitUntil("the inline image") { images() == 2 }
        screen.clickButton("发布帖子")
        screen.waitUntil("onPublished") { published != 0 }
        val post = runBlocking { api.post(published) }
        assertEquals("组合新帖", post.title)
        assertEquals("技术交流", post.boardName)
        assertTrue(post.contentText.contains("组合正文"))
        assertTrue(post.coverUrl.contains("/uploads/"))
        assertTrue(Regex("<img[^>]+/uploads/").containsMatchIn(post.contentHtml))
        // The bold applied to the selection earlier must survive as a <b> run in the saved HTML.
        assertTrue(Regex("<b>[^<]+</b>").containsMatchIn(post.contentHtml))
    }

    @Test
    fun editsAPostAndRemovesItsCover() {
        val api = testApi(context, "alice")
        val id = runBlocking {
            val board = api.boards().first { it.name == "综合讨论" }.id
            // The post is created through the API with an uploaded cover, so the editor opens with
            // 移除 already showing.
            api.createPost("待编辑的帖子", board, "旧的正文", "<p>旧的正文</p>", api.uploadPostImage(image()))
        }
        var published = 0
        val screen = launchScreen { ComposePostScreen(api, editPostId = id, onBack = {}, onPublished = { published = it }) }
        screen.waitFor("移除")
        screen.waitUntil("the body") { screen.editor()?.text.toString().trim() == "旧的正文" }
        screen.type("待编辑的帖子", "编辑过的帖子")
        screen.click("移除")
        screen.clickButton("保存修改")
        screen.waitUntil("onPublished") { published == id }
        val post = runBlocking { api.post(id) }
        assertEquals("编辑过的帖子", post.title)
        // Removing the cover saves an empty cover url rather than keeping the old one.
        assertEquals("", post.coverUrl)
        assertTrue(post.contentText.contains("旧的正文"))
    }

    @Test
    fun publishingNeedsATwoCharacterTitleAndABody() {
        val api = testApi(context, "alice")
        val before = runBlocking { api.myPosts().total }
        var published = 0
        val screen = launchScreen { ComposePostScreen(api, onBack = {}, onPublished = { published = it }) }
        screen.waitFor("综合讨论")
        // With its spaces the title has three characters, yet it is refused, so the length check
        // ignores the surrounding spaces.
        screen.type("给帖子起个标题", " 短 ")
        screen.clickButton("发布帖子")
        screen.waitFor("标题至少需要 2 个字符。")
        // The title field is found by the text it now holds.
        screen.type("短", "够长的标题")
        screen.clickButton("发布帖子")
        screen.waitFor("正文不能为空。")
        assertEquals(0, published)
        // Neither refused attempt created a post on the server.
        assertEquals(before, runBlocking { api.myPosts().total })
    }
}
