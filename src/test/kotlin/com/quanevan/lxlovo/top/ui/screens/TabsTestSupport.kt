package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.quanevan.lxlovo.top.Screen
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer

/**
 * What the tab screens' tests share. Frames come only as a test idles the clock forward: otherwise
 * each frame of a spinner advances the clock itself and idle() never runs out of due frames.
 */
abstract class TabScreenTest {
    protected val app = RuntimeEnvironment.getApplication()

    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    /**
     * Brings a node showing exactly [text] into the screen's first lazy list, scrolling it item by
     * item (from the top again after the last): a lazy list composes only the items in view.
     */
    protected fun Screen.scrollUntil(text: String, timeoutMs: Long = 60_000) {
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
