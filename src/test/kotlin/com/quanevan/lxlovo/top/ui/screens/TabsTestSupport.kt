package com.quanevan.lxlovo.top.ui.screens

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.quanevan.lxlovo.top.Screen
import com.quanevan.lxlovo.top.launchScreen
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * What the tab screens' tests share: frames come only as a test idles the clock forward, so a
 * spinner cannot keep idle() busy; and each test's screen is emptied and its last frames run before
 * Robolectric clears the main looper, since a frame request dropped there would leave Compose's
 * main-thread frame dispatch waiting for it in every later test of the run.
 */
abstract class TabScreenTest {
    protected val app = RuntimeEnvironment.getApplication()
    private var launched: Screen? = null

    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    @After
    fun emptyScreen() {
        launched?.activity?.setContent {}
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
    }

    protected fun launch(content: @Composable (ComponentActivity) -> Unit): Screen = launchScreen(content).also { launched = it }

    /**
     * Brings a node showing exactly [text] into the screen's first lazy list, scrolling it item by
     * item (from the top again after the last): a lazy list composes only the items in view.
     */
    protected fun Screen.scrollUntil(text: String, timeoutMs: Long = 15_000) {
        val end = System.currentTimeMillis() + timeoutMs
        var index = 0
        while (texts().none { it == text }) {
            if (System.currentTimeMillis() > end) throw AssertionError("\"$text\" not found by scrolling; screen shows ${texts()}")
            val list = nodes().firstOrNull { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
            try { list?.config?.get(SemanticsActions.ScrollToIndex)?.action?.invoke(++index) } catch (e: IllegalArgumentException) { index = -1 }
            idle()
            idle()
        }
    }
}
