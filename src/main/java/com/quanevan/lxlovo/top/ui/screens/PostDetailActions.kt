package com.quanevan.lxlovo.top.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.BuildConfig
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.AppPrefs
import com.quanevan.lxlovo.top.data.Comment
import com.quanevan.lxlovo.top.data.CommentCreated
import com.quanevan.lxlovo.top.data.Post
import com.quanevan.lxlovo.top.data.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reloads the post in place, as after a comment is pinned or deleted. */
internal suspend fun refreshPost(api: ApiClient, postId: Int, postState: MutableState<Post?>) {
    postState.value = api.post(postId)
}

/** The comment list with one comment's like state replaced, found at any depth. */
internal fun updateComment(comments: List<Comment>, id: Int, liked: Boolean, likes: Int): List<Comment> =
    comments.map { c ->
        if (c.id == id) c.copy(liked = liked, likes = likes)
        else c.copy(replies = updateComment(c.replies, id, liked, likes))
    }

/** The post with a new comment placed: top-level ones go last, replies go under their parent. */
internal fun addComment(post: Post, created: CommentCreated): Post {
    val comment = created.comment
    val list = if (comment.parentId == null) post.commentList + comment else insertReply(post.commentList, comment)
    return post.copy(commentList = list, commentCount = created.count)
}

private fun insertReply(comments: List<Comment>, reply: Comment): List<Comment> =
    comments.map { c ->
        if (c.id == reply.parentId) c.copy(replies = c.replies + reply)
        else c.copy(replies = insertReply(c.replies, reply))
    }

/** Sends the input bar's text as a comment, or as a reply to [replyTo]; logged-out users are asked to log in. */
internal fun sendComment(
    currentUser: User?,
    onRequireLogin: () -> Unit,
    scope: CoroutineScope,
    post: MutableState<Post?>,
    commentText: MutableState<String>,
    sending: MutableState<Boolean>,
    api: ApiClient,
    snackbar: SnackbarHostState,
    replyTo: MutableState<Comment?>,
    postId: Int,
) {
    if (currentUser == null) {
        onRequireLogin()
        return
    }
    val text = commentText.value.trim()
    if (text.isEmpty() || sending.value) return
    sending.value = true
    scope.launch {
        try {
            val created = api.createComment(postId, text, replyTo.value?.id)
            post.value = post.value?.let { addComment(it, created) }
            // The text and the reply target are kept on failure, so the user can send again.
            commentText.value = ""
            replyTo.value = null
        } catch (e: Exception) {
            snackbar.showSnackbar(e.message ?: "评论失败")
        } finally {
            sending.value = false
        }
    }
}

/**
 * A callback that sends a reply to a comment straight from its thread, without the input bar.
 */
internal fun submitCommentAction(
    currentUser: User?,
    onRequireLogin: () -> Unit,
    scope: CoroutineScope,
    api: ApiClient,
    snackbar: SnackbarHostState,
    post: MutableState<Post?>,
): (Comment, String) -> Unit = { parent, content ->
    if (currentUser == null) {
        onRequireLogin()
    } else if (content.isNotBlank()) {
        scope.launch {
            try {
                val created = api.createComment(parent.postId, content.trim(), parent.id)
                post.value = post.value?.let { addComment(it, created) }
            } catch (e: Exception) {
                snackbar.showSnackbar(e.message ?: "评论失败")
            }
        }
    }
}

/** A callback that opens the report dialog for a comment; logged-out users are asked to log in. */
@Suppress("UNUSED_PARAMETER")
internal fun reportCommentAction(
    currentUser: User?,
    onRequireLogin: () -> Unit,
    scope: CoroutineScope,
    api: ApiClient,
    snackbar: SnackbarHostState,
    postId: Int,
    post: MutableState<Post?>,
    reportTarget: MutableState<Comment?>,
): (Comment) -> Unit = { target ->
    if (currentUser == null) onRequireLogin() else reportTarget.value = target
}

/** Likes or unlikes the post; the state and count come from the server. */
internal fun toggleLike(
    currentUser: User?,
    onRequireLogin: () -> Unit,
    scope: CoroutineScope,
    post: MutableState<Post?>,
    api: ApiClient,
    snackbar: SnackbarHostState,
) {
    val id = post.value?.id ?: return
    if (currentUser == null) {
        onRequireLogin()
        return
    }
    scope.launch {
        try {
            val result = api.likePost(id)
            post.value = post.value?.copy(liked = result.active, likes = result.count)
        } catch (e: Exception) {
            snackbar.showSnackbar(e.message ?: "操作失败")
        }
    }
}

/** Favourites or unfavourites the post; the state and count come from the server. */
internal fun toggleFavorite(
    currentUser: User?,
    onRequireLogin: () -> Unit,
    scope: CoroutineScope,
    post: MutableState<Post?>,
    api: ApiClient,
    snackbar: SnackbarHostState,
) {
    val id = post.value?.id ?: return
    if (currentUser == null) {
        onRequireLogin()
        return
    }
    scope.launch {
        try {
            val result = api.favoritePost(id)
            post.value = post.value?.copy(favorited = result.active, favorites = result.count)
        } catch (e: Exception) {
            snackbar.showSnackbar(e.message ?: "操作失败")
        }
    }
}

/** The post's address on the website. */
internal fun postLink(post: Post): String = "${BuildConfig.SITE_URL}post.php?id=${post.id}"

/** Opens the system share sheet with the post's link, and its title before it while copyShareTitle is on. */
internal fun MutableState<Post?>.sharePost(context: Context, scope: CoroutineScope, snackbar: SnackbarHostState) {
    val post = value ?: return
    val withTitle = AppPrefs(context).copyShareTitle
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, if (withTitle) "${post.title}\n${postLink(post)}" else postLink(post))
    if (withTitle) send.putExtra(Intent.EXTRA_SUBJECT, post.title)
    try {
        context.startActivity(Intent.createChooser(send, "分享帖子").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        scope.launch { snackbar.showSnackbar("没有可用于分享的应用") }
    }
}

/** Copies the post's link alone, whatever prefs.copyShareTitle says (it only adds the title to a share). */
@Suppress("UNUSED_PARAMETER")
internal fun MutableState<Post?>.copyPostLink(prefs: AppPrefs, context: Context) {
    val post = value ?: return
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(post.title, postLink(post)))
    Toast.makeText(context, "链接已复制", Toast.LENGTH_SHORT).show()
}

/** Sets or unsets the post as featured; actionBusy keeps the menu closed meanwhile. */
internal fun MutableState<Post?>.toggleFeature(
    scope: CoroutineScope,
    actionBusy: MutableState<Boolean>,
    api: ApiClient,
    snackbar: SnackbarHostState,
) {
    val id = value?.id ?: return
    actionBusy.value = true
    scope.launch {
        try {
            val featured = api.featurePost(id)
            value = value?.copy(isFeatured = featured)
            snackbar.showSnackbar(if (featured) "已设为精华" else "已取消精华")
        } catch (e: Exception) {
            snackbar.showSnackbar(e.message ?: "操作失败")
        } finally {
            actionBusy.value = false
        }
    }
}
