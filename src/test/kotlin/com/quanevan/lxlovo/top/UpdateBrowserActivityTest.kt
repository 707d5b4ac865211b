/*
 * Drives UpdateBrowserActivity under Robolectric. launch builds the activity with an optional URL
 * extra and runs it through setup. webView walks the decor view tree to find the WebView, and the
 * test reads the last URL loaded into it. One test checks the page load, the hand-off to an
 * outside browser and the back button, and checks that a blank or missing URL ends the activity at
 * once.
 */
package com.quanevan.lxlovo.top

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateBrowserActivityTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun launch(url: String?) = Robolectric.buildActivity(
        UpdateBrowserActivity::class.java,
        Intent(app, UpdateBrowserActivity::class.java).apply { if (url != null) putExtra(UpdateBrowserActivity.EXTRA_URL, url) },
    ).setup().get()

    /**
     * Depth-first search that returns the first WebView in the subtree, or null when there is
     * none.
     */
    private fun webView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun showsThePageForAUrlAndFinishesOnABlankOne() {
        val url = TestServer.server.baseUrl() + "downloads/lxlovo-134.apk"
        val activity = launch(url)
        val screen = Screen(activity)
        screen.waitFor("应用内浏览器")
        assertEquals(url, shadowOf(webView(activity.window.decorView)).lastLoadedUrl)

        screen.click("在浏览器中打开")
        assertEquals(url, shadowOf(app).nextStartedActivity.dataString)
        screen.click("返回")
        assertTrue(activity.isFinishing)

        // A whitespace-only URL and an absent extra both make the activity finish during setup.
        assertTrue(launch("  ").isFinishing)
        assertTrue(launch(null).isFinishing)
    }
}
