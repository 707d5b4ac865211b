package com.quanevan.lxlovo.top.ui.screens

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.AppPrefs
import com.quanevan.lxlovo.top.data.Comment
import com.quanevan.lxlovo.top.data.Post
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.ui.ImagePreviewDialog
import com.quanevan.lxlovo.top.ui.ReportDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A post with its body, actions, comments and related posts. The pieces share the state held
 * here; this adds the load, the comment input bar and the dialogs the pieces open by their flags.
 */
@Composable
fun PostDetailScreen(
    api: ApiClient,
    prefs: AppPrefs,
    postId: Int,
    currentUser: User?,
    onBack: () -> Unit,
    onRequireAuth: () -> Unit,
    onOpenUser: (Int) -> Unit,
    onOpenPost: (Int) -> Unit,
    onEdit: (Int) -> Unit,
    onChanged: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val listState = rememberLazyListState()
    val loading = remember { mutableStateOf(true) }
    val post = remember { mutableStateOf<Post?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val retryKey = remember { mutableStateOf(0) }
    val previewImage = remember { mutableStateOf<String?>(null) }
    val rewardOpen = remember { mutableStateOf(false) }
    val replyTo = remember { mutableStateOf<Comment?>(null) }
    val reportComment = remember { mutableStateOf<Comment?>(null) }
    val menuOpen = remember { mutableStateOf(false) }
    val actionBusy = remember { mutableStateOf(false) }
    val reportPostOpen = remember { mutableStateOf(false) }
    val reportUserOpen = remember { mutableStateOf(false) }
    val deleteConfirm = remember { mutableStateOf(false) }
    val commentText = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }

    // A retry bumps retryKey; a post already shown stays while it reloads.
    LaunchedEffect(postId, retryKey.value) {
        loading.value = true
        error.value = null
        try {
            post.value = api.post(postId)
        } catch (e: Exception) {
            error.value = e.message ?: "帖子加载失败"
        } finally {
            loading.value = false
        }
    }

    val topBar = PostDetailTopBar(
        onBack, post, context, scope, snackbar, menuOpen, actionBusy, prefs, currentUser, onRequireAuth, onEdit, api,
        reportPostOpen, reportUserOpen, deleteConfirm,
    )
    val snackbarHost = PostDetailSnackbar(snackbar)
    val content = PostDetailContent(
        listState, onOpenUser, onEdit, context, prefs, currentUser, onRequireAuth, scope, api, postId, onOpenPost,
        loading, post, error, retryKey, previewImage, snackbar, rewardOpen, replyTo, reportComment,
    )
    Scaffold(
        topBar = { topBar() },
        snackbarHost = { snackbarHost() },
        bottomBar = {
            if (post.value != null) {
                CommentInputBar(commentText, sending, replyTo, SendCommentAction(currentUser, onRequireAuth, scope, post, commentText, sending, api, snackbar, replyTo, postId))
            }
        },
    ) { padding -> content(padding) }

    val shown = post.value
    if (rewardOpen.value && shown != null) {
        RewardDialog(api, scope, snackbar, post, rewardOpen)
    }
    if (deleteConfirm.value && shown != null) {
        AlertDialog(
            onDismissRequest = { if (!actionBusy.value) deleteConfirm.value = false },
            title = { Text("删除帖子") },
            text = { Text("删除后无法恢复，确定删除《${shown.title}》吗？") },
            confirmButton = {
                TextButton(
                    enabled = !actionBusy.value,
                    onClick = {
                        actionBusy.value = true
                        scope.launch {
                            try {
                                api.deletePost(shown.id)
                                deleteConfirm.value = false
                                onChanged()
                            } catch (e: Exception) {
                                snackbar.showSnackbar(e.message ?: "删除失败")
                            } finally {
                                actionBusy.value = false
                            }
                        }
                    },
                ) { Text("确定删除", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(enabled = !actionBusy.value, onClick = { deleteConfirm.value = false }) { Text("取消") } },
        )
    }
    if (reportPostOpen.value && shown != null) {
        ReportDialog(api, "post", shown.id, shown.title, onDismiss = { reportPostOpen.value = false })
    }
    if (reportUserOpen.value && shown != null) {
        ReportDialog(api, "user", shown.author.id, shown.author.username, onDismiss = { reportUserOpen.value = false })
    }
    reportComment.value?.let { target ->
        ReportDialog(api, "comment", target.id, "${target.user.username}：${target.content.take(40)}", onDismiss = { reportComment.value = null })
    }
    previewImage.value?.let { url ->
        ImagePreviewDialog(
            imageUrl = url,
            onDismiss = { previewImage.value = null },
            onDownload = { downloadImage(context, url) },
        )
    }
}

/** Hands the image to the system DownloadManager, which keeps going after the screen closes. */
private fun downloadImage(context: Context, url: String) {
    runCatching {
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle("lxlovo image")
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "lxlovo-${System.currentTimeMillis()}.jpg")
        (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        Toast.makeText(context, "图片下载已开始", Toast.LENGTH_SHORT).show()
    }.onFailure { Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show() }
}

/** The comment field at the bottom; a chosen reply target shows above it and can be dropped. */
@Composable
private fun CommentInputBar(
    commentText: MutableState<String>,
    sending: MutableState<Boolean>,
    replyTo: MutableState<Comment?>,
    onSend: () -> Unit,
) {
    Surface(color = MaterialTheme.colorScheme.surfaceContainer, tonalElevation = 3.dp) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(horizontal = 12.dp, vertical = 8.dp)) {
            replyTo.value?.let { target ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "回复 @${target.user.username}",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    IconButton(onClick = { replyTo.value = null }, modifier = Modifier.size(32.dp)) {
                        Icon(Icons.Filled.Close, "取消回复", Modifier.size(18.dp))
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = commentText.value,
                    onValueChange = { commentText.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(if (replyTo.value != null) "写下你的回复…" else "写下你的评论…") },
                    maxLines = 4,
                    shape = RoundedCornerShape(20.dp),
                )
                Spacer(Modifier.width(8.dp))
                IconButton(onClick = onSend, enabled = !sending.value && commentText.value.isNotBlank()) {
                    if (sending.value) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Icon(Icons.AutoMirrored.Filled.Send, "发送")
                    }
                }
            }
        }
    }
}

/**
 * Picks an amount and rewards the post; the dialog closes itself once the reward went through.
 * The screen's scope runs the reward, so closing the dialog does not cancel its snackbar.
 */
@Composable
private fun RewardDialog(
    api: ApiClient,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    post: MutableState<Post?>,
    rewardOpen: MutableState<Boolean>,
) {
    val amount = remember { mutableStateOf(1) }
    val busy = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!busy.value) rewardOpen.value = false },
        title = { Text("打赏帖子") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("金币将从你的账户转给作者。", style = MaterialTheme.typography.bodyMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    with(RewardAmountChips(busy.value, amount)) { invoke() }
                }
            }
        },
        confirmButton = {
            Button(
                enabled = !busy.value,
                onClick = {
                    busy.value = true
                    scope.launch { RewardPostAction(api, amount.value, snackbar, post, rewardOpen, busy)() }
                },
            ) { with(RewardDialogButtonLabel(busy.value, amount)) { invoke() } }
        },
        dismissButton = { TextButton(enabled = !busy.value, onClick = { rewardOpen.value = false }) { Text("取消") } },
    )
}
