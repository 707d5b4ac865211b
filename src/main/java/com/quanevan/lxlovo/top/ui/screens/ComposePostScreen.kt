/*
 * Renders one form that either creates a post or, when editPostId is given, edits an existing one,
 * with all form state held in remembered Compose state inside this composable. A LaunchedEffect
 * keyed on editPostId fetches the board list and, when editing, prefills board, title, cover and
 * initial HTML; the publish button stays disabled until that load ends. Two GetContent launchers
 * pass picked images, together with the state holders to update, to uploadCover and uploadImage.
 * The native EditText arrives through onEditorReady, and publish reads its text and HTML only at
 * submit time, validates them and calls the API on the composition's coroutine scope.
 */
package com.quanevan.lxlovo.top.ui.screens

import android.widget.EditText
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.quanevan.lxlovo.top.R
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.Board
import com.quanevan.lxlovo.top.ui.Md3eCard
import com.quanevan.lxlovo.top.ui.RichTextEditor
import com.quanevan.lxlovo.top.ui.editorHtml
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ComposePostScreen(
    api: ApiClient,
    editPostId: Int? = null,
    onBack: () -> Unit,
    onPublished: (Int) -> Unit,
) {
    // Coroutines launched here are cancelled when the screen leaves composition, so a publish or
    // upload still running at that point is dropped along with its state updates.
    val scope = rememberCoroutineScope()
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    val verticalScroll = rememberScrollState()
    val boards = remember { mutableStateOf(emptyList<Board>()) }
    // Zero means no board is chosen; publish rejects any id of zero or below, so this default
    // blocks submission until a real board id is set.
    val selectedBoardId = remember { mutableStateOf(0) }
    val title = remember { mutableStateOf("") }
    // Stays empty for a new post; the load effect sets it once when editing, and it is handed to
    // RichTextEditor as the starting content.
    val initialHtml = remember { mutableStateOf("") }
    // Null until RichTextEditor reports its view; publish reads the body from here, so a null
    // editor yields an empty body and the empty-body error.
    val editor = remember { mutableStateOf<EditText?>(null) }
    // An empty string means no cover; it is sent to the API as-is, so removing the cover submits
    // an empty URL.
    val coverUrl = remember { mutableStateOf("") }
    val uploadingCover = remember { mutableStateOf(false) }
    val uploadingImage = remember { mutableStateOf(false) }
    // Starts true so the publish button is disabled until the load effect finishes, whether that
    // load succeeds or fails.
    val loadingBoards = remember { mutableStateOf(true) }
    val posting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Validates the form, then creates a new post or updates the one being edited.
    fun publish() {
        // Blocks a second submission while one request is in flight, even if a tap reaches publish
        // before the disabled button recomposes.
        if (posting.value) return
        // Clears the last error first so only the message from this attempt is shown.
        error.value = null
        if (selectedBoardId.value <= 0) {
            error.value = "请选择板块。"
            return
        }
        // Length is checked after trimming: "  a " trims to "a" (1 character) and is rejected,
        // while "ab" passes.
        if (title.value.trim().length < 2) {
            error.value = "标题至少需要 2 个字符。"
            return
        }
        // Trimmed so a body of only spaces or newlines counts as empty; the untrimmed form is
        // never sent, only this trimmed text.
        val plainText = editor.value?.text?.toString()?.trim().orEmpty()
        if (plainText.isEmpty()) {
            error.value = "正文不能为空。"
            return
        }
        // HTML is taken from the same editor at the same moment as the plain text, so both fields
        // sent describe the same content.
        val html = editor.value?.let { editorHtml(it) } ?: ""

        // Set before the coroutine starts so the guard above and the button state apply
        // immediately, not after the request begins.
        posting.value = true
        scope.launch {
            try {
                // When editing, the existing id is passed on. When creating, the id returned by
                // the server is used, so onPublished always gets a post id.
                val postId = if (editPostId != null) {
                    api.updatePost(editPostId, title.value.trim(), selectedBoardId.value, plainText, html, coverUrl.value)
                    editPostId
                } else {
                    api.createPost(title.value.trim(), selectedBoardId.value, plainText, html, coverUrl.value)
                }
                // Reached only when the API call returns without throwing; on failure the screen
                // stays open and shows the error.
                onPublished(postId)
            } catch (ex: Exception) {
                // Uses the exception message when there is one, otherwise a fallback that matches
                // the mode, edit or create.
                error.value = ex.message ?: if (editPostId != null) "保存失败。" else "发布失败。"
            } finally {
                // Runs on success and failure alike, so the button is usable again after an error.
                posting.value = false
            }
        }
    }

    // The URI is null when the user cancels the picker; a result that arrives while a cover upload
    // is running is ignored.
    val coverPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null || uploadingCover.value) return@rememberLauncherForActivityResult
        // Set here, before the coroutine runs, so the button is disabled and a second result is
        // rejected at once.
        uploadingCover.value = true
        // The helper gets the state holders themselves, so it can write the uploaded URL or an
        // error straight into this screen's state.
        scope.launch { uploadCover(api, uri, coverUrl, error, uploadingCover) }
    }

    // Same pattern as the cover picker, but the result goes to the editor, with its own uploading
    // flag so both uploads can run at once.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null || uploadingImage.value) return@rememberLauncherForActivityResult
        uploadingImage.value = true
        scope.launch { uploadImage(api, uri, editor, error, uploadingImage) }
    }

    // Loads the boards first, then the post being edited, if any.
    LaunchedEffect(editPostId) {
        try {
            boards.value = api.boards()
            // Picks the first board by default; with an empty list this stays 0, which publish
            // later rejects.
            selectedBoardId.value = boards.value.firstOrNull()?.id ?: 0
            if (editPostId != null) {
                val post = api.post(editPostId)
                title.value = post.title
                // Falls back to the excerpt wrapped in one paragraph when the stored HTML is
                // blank, for example excerpt "hi" gives "<p>hi</p>".
                initialHtml.value = if (post.contentHtml.isNotBlank()) post.contentHtml else "<p>${post.excerpt}</p>"
                // Runs after the default above, so when editing the post's own board replaces the
                // first-board choice.
                selectedBoardId.value = post.boardId
                coverUrl.value = post.coverUrl
            }
        } catch (ex: Exception) {
            // If the board request throws, the post is never fetched and the form stays empty,
            // with the message shown in the bottom bar.
            error.value = ex.message ?: "内容加载失败。"
        } finally {
            // Always ends loading, so the form becomes usable even after a failed load.
            loadingBoards.value = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (editPostId != null) "编辑帖子" else "发布帖子") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            painter = painterResource(id = R.drawable.syndra_icon_chevron_left_24px),
                            contentDescription = "返回",
                            tint = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
                ),
            )
        },
        bottomBar = {
            Surface(color = MaterialTheme.colorScheme.surfaceContainer, tonalElevation = 3.dp) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Any error from validation, upload or loading is shown just above the button.
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                    // Disabled while posting or loading, which together with the guard in publish
                    // keeps one request at a time.
                    Button(
                        onClick = { publish() },
                        enabled = !posting.value && !loadingBoards.value,
                        shape = RoundedCornerShape(999.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        if (posting.value) {
                            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
                            Spacer(Modifier.size(8.dp))
                            Text(if (editPostId != null) "保存中..." else "发布中...")
                        } else {
                            Icon(
                                painter = painterResource(id = R.drawable.syndra_icon_send_24px),
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                            )
                            Spacer(Modifier.size(8.dp))
                            Text(if (editPostId != null) "保存修改" else "发布帖子")
                        }
                    }
                }
            }
        },
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(verticalScroll)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Md3eCard {
                Text("选择板块", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (loadingBoards.value) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        Text("加载中...")
                    }
                } else {
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Each board is a tappable chip; tapping sets selectedBoardId, and the
                        // chip whose id matches is drawn in the primary container colors with a
                        // check mark.
                        boards.value.forEach { board ->
                            val selected = board.id == selectedBoardId.value
                            Surface(
                                onClick = { selectedBoardId.value = board.id },
                                shape = RoundedCornerShape(999.dp),
                                color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh,
                                contentColor = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface,
                            ) {
                                // Width is capped at 160dp and names are cut to one line with an
                                // ellipsis, so a long board name cannot widen a chip past that.
                                Row(Modifier.padding(horizontal = 12.dp, vertical = 8.dp).widthIn(max = 160.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text(board.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge)
                                    if (selected) {
                                        Spacer(Modifier.width(4.dp))
                                        Icon(
                                            painter = painterResource(id = R.drawable.ic_check_24),
                                            contentDescription = "已选择",
                                            modifier = Modifier.size(14.dp),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            Md3eCard {
                Text("标题", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
                OutlinedTextField(
                    value = title.value,
                    onValueChange = { title.value = it },
                    placeholder = { Text("给帖子起个标题") },
                    shape = RoundedCornerShape(14.dp),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            Md3eCard {
                Text("封面图（可选，所见即所得）", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Disabled while a cover upload runs, and the label is swapped for a spinner
                    // during that time.
                    FilledTonalButton(
                        onClick = { coverPicker.launch("image/*") },
                        enabled = !uploadingCover.value,
                        shape = RoundedCornerShape(30.dp),
                    ) {
                        if (uploadingCover.value) {
                            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        } else {
                            Icon(painterResource(id = R.drawable.ic_photo_camera_24), contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.size(8.dp))
                            Text("选择图片")
                        }
                    }
                    if (coverUrl.value.isNotBlank()) {
                        // Shown only when a cover exists; clearing the URL also hides the preview
                        // and sends an empty cover on publish.
                        TextButton(onClick = { coverUrl.value = "" }) { Text("移除") }
                    }
                }
                if (coverUrl.value.isNotBlank()) {
                    // Loads the cover URL with Coil, cropped into a fixed 180dp tall box.
                    AsyncImage(
                        model = coverUrl.value,
                        contentDescription = "封面预览",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(16.dp)),
                    )
                } else {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surfaceContainerHigh,
                    ) {
                        Text("暂未选择封面图", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center, modifier = Modifier.padding(16.dp))
                    }
                }
            }

            Md3eCard {
                Text("正文（上方原生富文本编辑器，下方实时预览）", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Both image callbacks launch the same picker, so every inserted image goes
                // through uploadImage and the shared uploading flag.
                RichTextEditor(
                    modifier = Modifier.fillMaxWidth(),
                    initialHtml = initialHtml.value,
                    onInsertImage = { imagePicker.launch("image/*") },
                    onPickImage = { imagePicker.launch("image/*") },
                    uploadingImage = uploadingImage.value,
                    onEditorReady = { editor.value = it.also { view ->
                        scope.launch { bringIntoViewRequester.bringIntoView() }
                        scope.launch { verticalScroll.animateScrollTo(verticalScroll.value) }
                    } },
                )
            }
        }
    }
}
