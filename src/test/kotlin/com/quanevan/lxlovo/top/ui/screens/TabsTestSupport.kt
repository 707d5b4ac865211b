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
import org.robolectric.Shadows.shadowOf

/**
 * Brings a node showing exactly [text] into the screen's first lazy list by scrolling it item by
 * item, from the top again after the last item: a lazy list composes only the items in view.
 */
fun Screen.scrollUntil(text: String, timeoutMs: Long = 15_000) {
    val end = System.currentTimeMillis() + timeoutMs
    var index = 0
    while (texts().none { it == text }) {
        if (System.currentTimeMillis() > end) throw AssertionError("\"$text\" not found by scrolling; screen shows ${texts()}")
        val list = nodes().firstOrNull { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
        val scrolled = try { list?.config?.get(SemanticsActions.ScrollToIndex)?.action?.invoke(++index) } catch (e: IllegalArgumentException) { index = -1; null }
        if (scrolled == null) Thread.sleep(20)
        idle()
        idle()
    }
}

/** The screen a test of this package launched last, for [settleMainLooper]. */
private var launched: Screen? = null

/** launchScreen, remembering the screen so that the test's end can empty it. */
fun launch(content: @Composable (ComponentActivity) -> Unit): Screen = launchScreen(content).also { launched = it }

/**
 * Empties the last screen and runs its last frames before Robolectric clears the main looper for the
 * next test: a frame still requested then (an animation, a spinner) is dropped with the looper, and
 * Compose's main-thread frame dispatcher would wait for it in every later test of the run.
 */
fun settleMainLooper() {
    launched?.activity?.setContent {}
    launched = null
    repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
}
