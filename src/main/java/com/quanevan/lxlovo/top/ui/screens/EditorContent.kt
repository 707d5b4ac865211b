package com.quanevan.lxlovo.top.ui.screens

import android.widget.EditText
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.quanevan.lxlovo.top.ui.RichTextEditor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 编辑器区域 */
@Composable
private fun EditorContent(
    scope: CoroutineScope,
    contentScroll: ScrollState,
    editorBringIntoView: BringIntoViewRequester,
    initialHtml: MutableState<String>,
    editor: MutableState<EditText?>,
) {
    RichTextEditor(
        initialHtml = initialHtml.value,
        onEditorReady = { editorInstance ->
            editor.value = editorInstance
            // On focus, scroll to the bottom and bring the editor into view once the keyboard has appeared
            editorInstance.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // Every focus gain starts a new job in the caller's scope.
                    scope.launch {
                        delay(220)
                        // runCatching also swallows the CancellationException from an interrupted
                        // scroll, so bringIntoView still runs.
                        runCatching { contentScroll.animateScrollTo(contentScroll.maxValue) }
                        runCatching { editorBringIntoView.bringIntoView() }
                    }
                }
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
}
