package com.quanevan.lxlovo.top.ui.screens

import android.net.Uri
import android.widget.EditText
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.ui.RichTextToolbar
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.ComposePostEditorSection(
    coverPicker: ManagedActivityResultLauncher<String, Uri?>,
    editorBringIntoView: BringIntoViewRequester,
    imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    editor: MutableState<EditText?>,
    scope: CoroutineScope,
    contentScroll: ScrollState,
    initialHtml: MutableState<String>,
    uploadingImage: MutableState<Boolean>,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) gives the title all leftover width, which pushes the second label to the
        // row's end.
        Text(
            "正文",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
        )
        Text(
            "支持富文本与插图",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.outline,
        )
    }
    Spacer(modifier = Modifier.height(6.dp))
    // The toolbar's trailing action launches the cover picker, not the image picker. Because
    // editor.value is read during composition, the toolbar only sees a new editor after a
    // recomposition.
    RichTextToolbar(editor.value) { coverPicker.launch("image/*") }
    Spacer(modifier = Modifier.height(6.dp))
    // The fixed 320dp height bounds the editor. The same BringIntoViewRequester is attached here
    // and passed to EditorContent, so a request made there scrolls this surface into view.
    Surface(
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        modifier = Modifier
            .fillMaxWidth()
            .height(320.dp)
            .bringIntoViewRequester(editorBringIntoView),
    ) {
        EditorContent(
            scope = scope,
            contentScroll = contentScroll,
            editorBringIntoView = editorBringIntoView,
            initialHtml = initialHtml,
            editor = editor,
        )
    }
    Spacer(modifier = Modifier.height(8.dp))
    // Reading uploadingImage.value here makes the button recompose and re-enable when an upload
    // finishes, which blocks a second pick while one is still running.
    Button(
        onClick = { imagePicker.launch("image/*") },
        enabled = !uploadingImage.value,
        modifier = Modifier.fillMaxWidth(),
    ) {
        UploadImageLabel(uploadingImage = uploadingImage)
    }
    Spacer(modifier = Modifier.height(8.dp))
    Text(
        "支持加粗、斜体、下划线、删除线、标题、引用、列表、链接、图片、颜色与封面图",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.outline,
    )
}
