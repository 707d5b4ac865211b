/*
 * Hosts a native EditText inside Compose as an HTML-backed rich text editor, with an optional
 * toolbar above it and an optional upload button below it. The composable keeps one EditText,
 * fills it from HTML whenever a new initialHtml arrives, and hands the view to the host through
 * onEditorReady. The toolbar then edits that view's Editable directly: it adds spans over the
 * selection or inserts text. Image links are normalized, loaded with Coil in a coroutine and
 * inserted as ImageSpans on the main thread, and editorHtml turns the same Editable back into
 * HTML, so the host must keep the EditText it received to read the content back.
 */
package com.quanevan.lxlovo.top.ui

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import com.quanevan.lxlovo.top.BuildConfig
import kotlinx.coroutines.launch

/**
 * 基于原生 EditText 的富文本编辑器,toolbar 直接对 editor 的 Spannable 应用 span。
 *
 * 内容与 HTML 互转:
 *  - 回填:`HtmlCompat.fromHtml(html, FROM_HTML_MODE_COMPACT)`。
 *  - 序列化:[editorHtml] 内用 `HtmlCompat.toHtml` 把 `Spannable` 转成 HTML 字符串。
 *
 * toolbar 覆盖:加粗(StyleSpan BOLD) / 斜体(StyleSpan ITALIC) / 下划线(UnderlineSpan)
 * / 删除线(StrikethroughSpan) / 标题(加粗 + 大字号 RelativeSizeSpan 1.5x) /
 * 引用(行首前缀 ">") / 行首前缀 / 链接(URLSpan) / 图片(ImageSpan) /
 * 前景色 + 高亮色 / 选图(由宿主处理)。
 */
/**
 * With [onInsertImage] the editor carries the toolbar above it (its last action, 选图, calls
 * [onInsertImage]); with [onPickImage] a body-image upload button below it, busy while
 * [uploadingImage]. Without them it is the bare editor that fills [modifier].
 */
@Composable
fun RichTextEditor(
    initialHtml: String,
    onEditorReady: (EditText) -> Unit,
    modifier: Modifier = Modifier,
    onInsertImage: (() -> Unit)? = null,
    onPickImage: (() -> Unit)? = null,
    uploadingImage: Boolean = false,
) {
    val context = LocalContext.current
    // Remembered so the same view, with its text, spans and selection, survives recomposition; the
    // AndroidView factory below only returns this instance.
    val editText = remember {
        EditText(context).apply {
            gravity = Gravity.TOP or Gravity.START
            inputType = EditorInfo.TYPE_CLASS_TEXT or
                EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE or
                EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES
            imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16f)
            // These values are raw pixels, not dp.
            setPadding(28, 20, 28, 20)
            // 透明底,靠外层 Surface 提供卡片底色
            setBackgroundColor(Color.TRANSPARENT)
            hint = "用文字记录你的想法…"
            isVerticalScrollBarEnabled = true
        }
    }

    // Records the last HTML that was loaded, so the effect below can tell a new value from one it
    // has already applied.
    var lastLoadedHtml by remember { mutableStateOf("") }
    LaunchedEffect(initialHtml) {
        // Skipping an unchanged value keeps recomposition, or a host passing back the same HTML,
        // from resetting the text and moving the cursor.
        if (initialHtml != lastLoadedHtml) {
            // 只在第一次或外部 value 变化时回填
            val spanned = if (initialHtml.isBlank()) {
                ""
            } else {
                // Compact mode parses the HTML into a Spanned whose spans then live in the
                // editor's Editable.
                HtmlCompat.fromHtml(initialHtml, HtmlCompat.FROM_HTML_MODE_COMPACT)
            }
            editText.setText(spanned)
            // After each load the cursor goes to the end of the content.
            editText.setSelection(editText.text.length)
            lastLoadedHtml = initialHtml
        }
    }
    // Keyed on the remembered view, which does not change, so the host gets the view once each
    // time this composable enters composition.
    LaunchedEffect(editText) {
        onEditorReady(editText)
    }

    // Colours are read from the theme on each recomposition and applied in update, so a theme
    // change recolours the existing view without recreating it.
    val foregroundArgb = MaterialTheme.colorScheme.onSurface.toArgb()
    val hintArgb = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f).toArgb()
    // A composable lambda lets both layouts below place the same AndroidView, each with its own
    // modifier.
    val editorView = @Composable { viewModifier: Modifier ->
        AndroidView(
            factory = { editText },
            modifier = viewModifier,
            update = { view ->
                view.setTextColor(foregroundArgb)
                view.setHintTextColor(hintArgb)
            },
        )
    }
    // With neither callback the editor fills the given modifier; otherwise a Column stacks the
    // toolbar, the editor and the upload button.
    if (onInsertImage == null && onPickImage == null) {
        editorView(modifier.fillMaxSize())
    } else {
        Column(modifier) {
            if (onInsertImage != null) RichTextToolbar(editText, onInsertImage)
            // In the Column the editor is at least 220dp tall, even when it holds no text.
            editorView(Modifier.fillMaxWidth().heightIn(min = 220.dp))
            if (onPickImage != null) {
                // Disabled while an upload runs, so a second pick cannot start alongside it.
                Button(onClick = onPickImage, enabled = !uploadingImage, modifier = Modifier.fillMaxWidth()) {
                    // While an upload runs, a small spinner takes the place of the button label.
                    if (uploadingImage) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Text("上传正文图片")
                }
            }
        }
    }
}

/**
 * 顶部 toolbar:对当前 EditText 的选区应用 Span。
 */
@Composable
fun RichTextToolbar(
    editText: EditText?,
    onPickCover: () -> Unit,
) {
    // These flags decide whether each dialog is in the composition, so its URL field starts again
    // from its default every time it opens.
    var showLinkDialog by remember { mutableStateOf(false) }
    var showImageDialog by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Image loads run in this scope, so they are cancelled when the toolbar leaves the
    // composition.
    val currentScope = androidx.compose.runtime.rememberCoroutineScope()
    val primary = MaterialTheme.colorScheme.primary
    val primaryArgb = primary.toArgb()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(androidx.compose.foundation.rememberScrollState())
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        ToolButton(label = "", bold = true, onClick = { applyStyle(editText, StyleSpan(Typeface.BOLD)) })
        ToolButton(label = "", italic = true, onClick = { applyStyle(editText, StyleSpan(Typeface.ITALIC)) })
        ToolButton(label = "", onClick = { applyStyle(editText, UnderlineSpan()) })
        ToolButton(label = "", onClick = { applyStyle(editText, StrikethroughSpan()) })
        ToolButton(label = "", onClick = { applyHeading(editText) })
        ToolButton(label = "", onClick = { prefixLine(editText, "> ") })
        ToolButton(label = "", onClick = { prefixLine(editText, "") })
        ToolButton(label = "", onClick = { showLinkDialog = true })
        ToolButton(label = "", onClick = { showImageDialog = true })
        // Uses the theme's primary colour as it was at the last recomposition.
        ToolButton(label = "", onClick = { applyStyle(editText, ForegroundColorSpan(primaryArgb)) })
        ToolButton(label = "", onClick = { applyStyle(editText, BackgroundColorSpan(0x33FF_D54F)) })
        ToolButton(label = "", onClick = { onPickCover() })
    }

    if (showLinkDialog) {
        LinkDialog(
            onDismiss = { showLinkDialog = false },
            onConfirm = { url -> applyStyle(editText, URLSpan(url), ""); showLinkDialog = false },
        )
    }
    // On confirm the dialog closes at once; input that normalizeImageUrl rejects inserts nothing.
    if (showImageDialog) {
        ImageDialog(
            onDismiss = { showImageDialog = false },
            onConfirm = { url ->
                showImageDialog = false
                val normalized = normalizeImageUrl(url)
                if (normalized != null) {
                    // 后台拉取图片,再回主线程插入 editor
                    currentScope.launch {
                        val req = coil.request.ImageRequest.Builder(context)
                            .data(normalized)
                            .allowHardware(false)
                            .build()
                        // Any load failure becomes null, and the platform gallery icon is shown in
                        // place of the image.
                        val dr: Drawable? = runCatching {
                            val loader = coil.Coil.imageLoader(context)
                            loader.execute(req).drawable
                        }.getOrNull()
                        val draw = dr ?: context.getDrawable(android.R.drawable.ic_menu_gallery)
                        // Switching to Main keeps the Editable and selection changes on the UI
                        // thread.
                        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                            insertImage(editText, normalized, draw)
                        }
                    }
                }
            },
        )
    }
}

/**
 * A text-only toolbar button whose label can itself show bold or italic.
 */
@Composable
private fun ToolButton(
    label: String,
    bold: Boolean = false,
    italic: Boolean = false,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)
    TextButton(
        onClick = onClick,
        shape = shape,
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium,
            fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
        )
    }
}

@Composable
private fun LinkDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The field starts with a scheme already filled in, and the value is trimmed before it goes to
    // onConfirm.
    var url by remember { mutableStateOf("https://") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(url.trim()) }) { Text("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("插入链接") },
        text = {
            OutlinedTextField(
                value = url,
                onValueChange = { url = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("URL") },
                singleLine = true,
            )
        },
    )
}

@Composable
private fun ImageDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Same flow as LinkDialog; the trimmed text is passed on unvalidated, and normalizeImageUrl
    // checks it later.
    var url by remember { mutableStateOf("https://") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(url.trim()) }) { Text("插入") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("插图") },
        text = {
            OutlinedTextField(
                value = url,
                onValueChange = { url = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("图片 URL") },
                placeholder = { Text("https://… / /uploads/… / uploads/…") },
                singleLine = true,
            )
        },
    )
}

/**
 * 把用户输入的"图片"规范化为可拉取的 URL:
 *  - 已经是 `https://` / `http://` → 直接返回(http 升级 https)
 *  - `//` 开头(协议相对) → https
 *  - `/...` 或 `uploads/...` / `assets/...` → 拼上站点前缀
 *  - 其它 → 匹配兜底规则则补 https,否则 null
 */
private fun normalizeImageUrl(raw: String): String? {
    var s = raw.trim()
    if (s.isEmpty()) return null
    if (s.startsWith("//")) s = "https:$s"
    if (s.startsWith("http://")) s = "https://" + s.removePrefix("http://")
    if (s.startsWith("https://")) return s
    // A root-relative path is appended to BuildConfig.SITE_URL as it is, e.g. "/uploads/a.png"
    // becomes SITE_URL + "/uploads/a.png".
    if (s.startsWith("/")) {
        val base = BuildConfig.SITE_URL.trimEnd(*charArrayOf())
        return "$base$s"
    }
    // These bare relative paths have no leading slash, so one is added between the base and the
    // path.
    if (s.startsWith("uploads/") || s.startsWith("assets/")) {
        val base = BuildConfig.SITE_URL.trimEnd(*charArrayOf())
        return "$base/$s"
    }
    if (Regex("", RegexOption.IGNORE_CASE).containsMatchIn(s)) {
        return "https://$s"
    }
    // Null tells the caller to insert nothing.
    return null
}

/**
 * 在 EditText 光标处插入图片 Span,[url] 作为 ImageSpan 的 source,
 * 由 [editorHtml] 序列化时写入 `src`。
 */
fun insertImage(editor: EditText?, url: String, source: Drawable? = null) {
    // A null editor makes this a no-op.
    editor ?: return
    // A ColorDrawable has no intrinsic size (it reports -1), so the placeholder falls back to
    // 640×360.
    val drawable = source ?: android.graphics.drawable.ColorDrawable(0xFFCCCCCC.toInt())
    val w = drawable.intrinsicWidth.takeIf { it > 0 } ?: 640
    val h = drawable.intrinsicHeight.takeIf { it > 0 } ?: 360
    // Caps the width at 720 and keeps the aspect ratio: 1440×900 gives scale 0.5 and bounds of
    // 720×450, while a 300-wide image stays at scale 1.
    val scale = minOf(1f, 720f / w)
    // The height floor of 1 keeps a very flat image from getting zero-height bounds.
    drawable.setBounds(0, 0, (w * scale).toInt(), (h * scale).toInt().coerceAtLeast(1))

    // selectionStart is -1 when the editor has no selection, and the image then goes at the very
    // start.
    val start = editor.selectionStart.coerceAtLeast(0)
    // The object replacement character is the one-character placeholder that the ImageSpan draws
    // over.
    editor.text.insert(start, "\uFFFC")
    val span = ImageSpan(drawable, url, ImageSpan.ALIGN_BOTTOM)
    // With exclusive flags, text typed right next to the image is not taken into the span.
    editor.text.setSpan(span, start, start + 1, Editable.SPAN_EXCLUSIVE_EXCLUSIVE)
    editor.setSelection(start + 1)
}

/**
 * 把编辑器内容序列化为 HTML,并按 ImageSpan 的 source 补 `<img src>`。
 */
fun editorHtml(editor: EditText): String {
    // Html.toHtml writes an ImageSpan as an img tag using its source, so the check below usually
    // returns early.
    val spannedHtml = HtmlCompat.toHtml(editor.text, HtmlCompat.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE)
    // 已含 <img 则直接返回,否则按 ImageSpan 手工补
    if (spannedHtml.contains("<img", ignoreCase = true)) return spannedHtml
    val imgSpans = editor.text.getSpans(0, editor.text.length, ImageSpan::class.java)
    var out = spannedHtml
    // Sorting by start position makes the replacements follow the order of the images in the text.
    val sorted = imgSpans.sortedBy { editor.text.getSpanStart(it) }
    for (span in sorted) {
        // Spans without a source are skipped.
        val src = span.source ?: continue
        // The ampersand is escaped first so the entities added next are not escaped twice, e.g.
        // "a&b<c" becomes "a&amp;b&lt;c".
        val safe = src
            .replace("&", "&amp;")
            .replace("\"", "&quot;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
        out = out.replaceFirst("", "<img src=\"$safe\"")
    }
    return out
}

// ---------------------------------------------------------- 格式应用辅助

private fun applyStyle(editor: EditText?, span: Any, fallback: String = "") {
    editor ?: return
    val start = editor.selectionStart
    var end = editor.selectionEnd
    // A negative bound means the editor has no selection, so nothing is styled.
    if (start < 0 || end < 0) return
    // With a collapsed cursor the fallback text is inserted and selected, and the span covers that
    // inserted range.
    if (start == end) {
        // 没选区 → 在光标处插入占位文本并选中
        editor.text.insert(start, fallback)
        end = start + fallback.length
        editor.setSelection(start, end)
    }
    // Spans are only ever added: pressing a button again over the same range stacks another span
    // rather than toggling it off.
    editor.text.setSpan(span, start, end, Editable.SPAN_EXCLUSIVE_EXCLUSIVE)
    // The selection collapses to the end of the styled range.
    editor.setSelection(end)
}

/**
 * Marks a selection as a heading by adding a 1.5x size span and a bold span over the same range;
 * the selection is left as it is.
 */
private fun applyHeading(editor: EditText?) {
    editor ?: return
    val start = editor.selectionStart.coerceAtLeast(0)
    val end = editor.selectionEnd.coerceAtLeast(start)
    // Needs a non-empty selection; a bare cursor changes nothing.
    if (start == end) return
    editor.text.setSpan(
        RelativeSizeSpan(1.5f),
        start,
        end,
        Editable.SPAN_EXCLUSIVE_EXCLUSIVE,
    )
    editor.text.setSpan(StyleSpan(Typeface.BOLD), start, end, Editable.SPAN_EXCLUSIVE_EXCLUSIVE)
}

private fun prefixLine(editor: EditText?, prefix: String) {
    editor ?: return
    val text = editor.text
    var lineStart = editor.selectionStart.coerceAtLeast(0)
    // Walks back to the character after the previous newline, or to 0; e.g. in "ab\ncd" with the
    // cursor at 4 this stops at 3.
    while (lineStart > 0 && text[lineStart - 1] != '\n') lineStart--
    text.insert(lineStart, prefix)
    // Continuing that example, "> " inserted at 3 gives "ab\n> cd", and the cursor moves to 5,
    // just after the prefix, not back to where it was.
    editor.setSelection(lineStart + prefix.length)
}
