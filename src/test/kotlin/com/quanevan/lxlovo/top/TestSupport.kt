package com.quanevan.lxlovo.top

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.ui.LxlovoTheme
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import stubs.ForumServer

/** The stand-in server, started once per class loader; the app is pointed at it before BuildConfig loads. */
object TestServer {
    val server: ForumServer by lazy { ForumServer.start(0).also { System.setProperty("lxlovo.site", it.baseUrl()) } }
}

/** An ApiClient against the stand-in, logged in as the given seed user when one is named. */
fun testApi(context: android.content.Context, login: String? = null, password: String? = null): ApiClient {
    TestServer.server
    val api = ApiClient(context)
    api.prefs.clearAuth()
    if (login != null) runBlocking { api.login(login, password ?: "${login}12345") }
    return api
}

/**
 * Drives a Compose screen under Robolectric without ui-test: it reads the semantics tree of the
 * activity's compose root and performs the click and set-text actions on its nodes.
 */
class Screen(val activity: ComponentActivity) {
    private fun root(view: View = activity.window.decorView): RootForTest? = when {
        view is RootForTest -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { root(view.getChildAt(it)) }
        else -> null
    }

    /** The activity's compose root and those of the dialogs showing over it (compose Dialog has its own window). */
    private fun roots(): List<RootForTest> =
        (listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView } + popups())
            .mapNotNull { root(it) }

    /** Compose popups (a DropdownMenu) are views added straight to the window manager, not dialogs. */
    private fun popups(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null))
        return (views as List<*>).filterIsInstance<View>().filter { it.javaClass.name.endsWith("PopupLayout") && it.context === activity }
    }

    fun nodes(merged: Boolean = false): List<SemanticsNode> =
        roots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = merged) }

    private fun textOf(node: SemanticsNode): String =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")

    /** Every text, editable text and content description on the screen. */
    fun texts(): List<String> = nodes().map(::textOf).filter { it.isNotBlank() }

    fun has(text: String): Boolean = texts().any { text in it }

    /**
     * Runs the main looper, then lays the roots out: without drawing nothing else measures a lazy
     * list whose items changed from background work.
     */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun idle(millis: Long = 50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        roots().forEach { it.measureAndLayoutForTest() }
    }

    /** Idles the main looper [step] ms at a time while background work finishes, until [condition] holds. */
    fun waitUntil(what: String, timeoutMs: Long = 60_000, step: Long = 50, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle(step)
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; screen shows ${texts()}")
            Thread.sleep(20)
        }
    }

    fun waitFor(text: String, timeoutMs: Long = 60_000) = waitUntil("\"$text\"", timeoutMs) { has(text) }

    private fun find(text: String): SemanticsNode =
        nodes().firstOrNull { textOf(it) == text } ?: nodes().firstOrNull { text in textOf(it) }
            ?: throw AssertionError("no node with \"$text\"; screen shows ${texts()}")

    /** Clicks the nearest clickable node that holds [text], itself or an ancestor. */
    fun click(text: String) = click(find(text))

    /** Clicks [node] or, when it takes no click itself, its nearest clickable ancestor. */
    fun click(node: SemanticsNode) {
        var target: SemanticsNode? = node
        while (target != null && target.config.getOrNull(SemanticsActions.OnClick) == null) target = target.parent
        val action = target?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: throw AssertionError("\"${textOf(node)}\" is not clickable")
        action.invoke()
        idle()
    }

    /** The last node showing exactly [text]: a dialog's copy over the screen beneath, or a field or button after labels. */
    fun last(text: String): SemanticsNode = nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

    /** Clicks the last node showing exactly [text]. */
    fun clickLast(text: String) = click(last(text))

    /** The buttons labelled [text] in tree order, passing over plain texts with the same words (a top bar's title). */
    fun buttons(text: String): List<SemanticsNode> = nodes(merged = true).filter { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } && n.config.getOrNull(SemanticsActions.OnClick) != null
    }

    /** Clicks the first button labelled [text]. */
    fun clickButton(text: String) = click(buttons(text).first())

    /** The rich-text editor, an EditText view inside the compose tree. */
    fun editor(): EditText? {
        fun find(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)
    }

    /** Scrolls the lazy list that holds the item keyed [key] to it, so items below the fold are composed. */
    fun scrollToKey(key: Any) {
        val (list, index) = nodes().firstNotNullOfOrNull { n -> n.config.getOrNull(SemanticsProperties.IndexForKey)?.invoke(key)?.takeIf { it >= 0 }?.let { n to it } }
            ?: throw AssertionError("no list item keyed $key; screen shows ${texts()}")
        list.config[SemanticsActions.ScrollToIndex].action!!.invoke(index)
        idle()
    }

    /** Clicks the switch or checkbox nearest to [text]: the first one inside the text's row or an enclosing node. */
    fun toggle(text: String) {
        fun subtree(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::subtree)
        var node: SemanticsNode? = find(text)
        while (node != null) {
            val box = subtree(node).firstOrNull {
                it.config.getOrNull(SemanticsProperties.ToggleableState) != null && it.config.getOrNull(SemanticsActions.OnClick) != null
            }
            if (box != null) { box.config[SemanticsActions.OnClick].action!!.invoke(); idle(); return }
            node = node.parent
        }
        throw AssertionError("no switch near \"$text\"; screen shows ${texts()}")
    }

    /** Types [value] into the text field whose label, placeholder or current text holds [label]. */
    fun type(label: String, value: String) = type(find(label), value)

    /** Types [value] into [label] or, when it takes no text itself, its nearest text-field ancestor. */
    fun type(label: SemanticsNode, value: String) {
        var node: SemanticsNode? = label
        while (node != null && node.config.getOrNull(SemanticsActions.SetText) == null) node = node.parent
        val action = node?.config?.getOrNull(SemanticsActions.SetText)?.action ?: throw AssertionError("\"${textOf(label)}\" is not a text field")
        action.invoke(AnnotatedString(value))
        idle()
    }
}

/**
 * Robolectric empties the main looper between tests. A frame or dispatch that Compose's static
 * AndroidUiDispatcher.Main had posted (a ripple still running when a test ended) is then lost while
 * the dispatcher still counts it as scheduled, so it never posts again and no later screen in the
 * run recomposes. Clearing those two flags before a new screen lets it post afresh.
 */
private fun unstickUiDispatcher() {
    val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
        AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(main, false)
    }
}

/** Sets [content] in a ComponentActivity under LxlovoTheme, as each screen runs before the shell joins it. */
fun launchScreen(content: @Composable (ComponentActivity) -> Unit): Screen {
    val activity = startActivity(ComponentActivity::class.java)
    activity.setContent { LxlovoTheme { content(activity) } }
    return Screen(activity).also { it.idle() }
}

/** Starts the app as its launcher entry does: MainActivity with its own content. */
fun launchApp(): Screen = Screen(startActivity(MainActivity::class.java)).also { it.idle() }

private fun <T : ComponentActivity> startActivity(type: Class<T>): T {
    TestServer.server
    unstickUiDispatcher()
    // Frames follow the looper's clock. Unpaused, each frame advances the clock and runs at once, so a
    // composable that waits for every frame (a popup polling its place on screen) could keep idle() from ending.
    ShadowChoreographer.setPaused(true)
    return Robolectric.buildActivity(type).setup().get()
}

/**
 * FileProvider keeps each authority's roots in a static map, while Robolectric gives every test a new
 * filesDir; tests that share files through it clear the map first.
 */
fun clearFileProviderRoots() {
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}
