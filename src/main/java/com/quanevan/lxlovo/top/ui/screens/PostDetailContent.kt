/*
 * Renders the body of one post's detail screen from state holders that the caller owns. It shows
 * one of four views: loading, error, empty or the full post. In the full view, a lazy list is
 * built from rows for the header, an optional cover, the body, actions, comments and related
 * posts. Each row is handed only the callbacks and state it needs, so the actions and comment rows
 * can write back into postState and the other shared states.
 */
package com.quanevan.lxlovo.top.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.AppPrefs
import com.quanevan.lxlovo.top.data.Comment
import com.quanevan.lxlovo.top.data.Post
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.ui.EmptyBox
import com.quanevan.lxlovo.top.ui.ErrorBox
import com.quanevan.lxlovo.top.ui.LoadingBox
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps no state of its own. Each MutableState belongs to the caller, so any write made here or in
 * the row helpers recomposes the caller as well.
 */
internal class PostDetailContent(
    private val listState: LazyListState,
    private val onUserClick: (Int) -> Unit,
    private val onEdit: (Int) -> Unit,
    private val context: Context,
    private val prefs: AppPrefs,
    private val currentUser: User?,
    private val onRequireLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val postId: Int,
    private val onPostClick: (Int) -> Unit,
    private val loadingState: MutableState<Boolean>,
    private val postState: MutableState<Post?>,
    private val errorState: MutableState<String?>,
    private val retryKeyState: MutableState<Int>,
    private val previewImageState: MutableState<String?>,
    private val snackbar: SnackbarHostState,
    private val rewardOpenState: MutableState<Boolean>,
    private val replyToState: MutableState<Comment?>,
    private val reportCommentState: MutableState<Comment?>
) {
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // Reading each .value inside the composable subscribes it, so a change to any of the three
        // states reruns this branch choice.
        val loading = loadingState.value
        val errorMsg = errorState.value
        val post = postState.value
        // The branch order lets an already loaded post win over the loading and error flags. For
        // example, with loading true and a post present, the flow falls through to the list, so a
        // reload keeps the old content on screen instead of showing a spinner.
        if (loading && post == null) {
            LoadingBox(Modifier.padding(paddingValues))
        } else if (errorMsg != null && post == null) {
            Box(Modifier.padding(paddingValues).fillMaxSize(), contentAlignment = Alignment.Center) {
                // Retry only increments the key, for example from 0 to 1. Nothing in this class
                // fetches again.
                ErrorBox(errorMsg) { retryKeyState.value = retryKeyState.value + 1 }
            }
        } else if (post == null) {
            // Reached only when loading is false, no error is set and there is still no post.
            EmptyBox("帖子不存在", Modifier.padding(paddingValues))
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(paddingValues),
                state = listState,
                contentPadding = PaddingValues(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item {
                    // The helper is built and then invoked at once with the LazyItemScope
                    // receiver, which is why it is called with this.
                    PostDetailHeaderItem(post, onUserClick, onEdit)(this)
                }
                // A blank or whitespace-only URL leaves out the cover row entirely rather than
                // adding an empty one.
                if (post.coverUrl.isNotBlank()) {
                    item {
                        PostDetailCoverImage(post, previewImageState)(this)
                    }
                }
                item {
                    PostDetailContentItem(post, context, prefs, previewImageState)(this)
                }
                item {
                    PostDetailActionsItem(post, currentUser, onRequireLogin, scope, api, listState, postState, snackbar, rewardOpenState)
                }
                item {
                    Text("评论", style = MaterialTheme.typography.titleLarge)
                }
                item {
                    PostDetailCommentHeader(post)
                }
                if (post.commentList.isEmpty()) {
                    item {
                        EmptyBox("还没有评论")
                    }
                } else {
                    // Lazy list keys must be unique, so two comments with the same id would make
                    // the list throw. Each row gets the whole list and its index, plus postId
                    // separately from post.
                    itemsIndexed(post.commentList, key = { _, comment -> comment.id }) { index, _ ->
                        PostDetailCommentItem(post.commentList, index, currentUser, post, { onUserClick(it.id) }, onRequireLogin, scope, api, postId, replyToState, snackbar, postState, reportCommentState)
                    }
                }
                // The related heading and its rows appear together only when there is at least one
                // related post.
                if (post.related.isNotEmpty()) {
                    item {
                        Text("同分类推荐", style = MaterialTheme.typography.titleMedium)
                    }
                    // The prefix keeps these keys apart from the comment keys in the same list,
                    // even when a related post and a comment share an id.
                    itemsIndexed(post.related, key = { _, item -> "related-${item.id}" }) { index, _ ->
                        PostDetailPostItem(post.related, index, onPostClick, { onUserClick(it.id) })
                    }
                }
            }
        }
    }
}
