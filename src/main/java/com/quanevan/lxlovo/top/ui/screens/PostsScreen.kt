package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.Board
import com.quanevan.lxlovo.top.data.Post
import com.quanevan.lxlovo.top.ui.EmptyBox
import com.quanevan.lxlovo.top.ui.ErrorBox
import com.quanevan.lxlovo.top.ui.SkeletonList
import com.quanevan.lxlovo.top.ui.formatCount
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * (sort value sent to api.posts, chip label). "latest" is the server's default order.
 */
private val postSortOptions = listOf("latest" to "最新发布", "hot" to "热门", "comments" to "最多评论")

/**
 * The Articles tab: posts 15 a page, filtered by the shell's board (0 for all boards) and sorted by
 * the chosen order. Picking a board goes through onBoardClick, so the shell keeps the filter.
 */
@Composable
fun PostsScreen(
    client: ApiClient,
    reloadKey: Int,
    boardFilterId: Int,
    onBoardClick: (Int) -> Unit,
    onPostClick: (Int) -> Unit,
    onUserClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // State holders rather than delegates: LoadMoreItem and loadMore read and write them.
    val posts = remember { mutableStateOf<List<Post>>(emptyList()) }
    val page = remember { mutableIntStateOf(1) }
    val pages = remember { mutableIntStateOf(1) }
    val total = remember { mutableIntStateOf(0) }
    val loadingMore = remember { mutableStateOf(false) }
    val boardId = remember { mutableIntStateOf(boardFilterId) }
    val sort = remember { mutableStateOf("latest") }
    val error = remember { mutableStateOf("") }
    var loadedSort by remember { mutableStateOf(sort.value) }
    var loading by remember { mutableStateOf(true) }
    var boards by remember { mutableStateOf<List<Board>>(emptyList()) }
    var filtersOpen by remember { mutableStateOf(false) }
    var retry by remember { mutableIntStateOf(0) }
    var firstPages by remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState()

    // The boards feed the filter chips and the header card. A failed load keeps the chips it had.
    LaunchedEffect(reloadKey) {
        runCatching { client.boards() }.onSuccess { boards = it }
    }

    LaunchedEffect(reloadKey, boardFilterId, sort.value, retry) {
        // A new board or sort starts from an empty list, so the old filter's posts never show under
        // the new one. A reload of the same filter keeps them until the new page arrives.
        if (boardId.intValue != boardFilterId || loadedSort != sort.value) posts.value = emptyList()
        boardId.intValue = boardFilterId
        loadedSort = sort.value
        loading = true
        error.value = ""
        try {
            val first = client.posts(1, boardFilterId, sort.value)
            posts.value = first.items
            page.intValue = first.page
            pages.intValue = first.pages
            total.intValue = first.total
            firstPages++
        } catch (err: Exception) {
            // A newer key cancels this load; that is no error to show.
            if (err is CancellationException) throw err
            error.value = err.message ?: "帖子加载失败。"
        } finally {
            loading = false
        }
    }

    // Whatever started the load, the first page opens at its top, so new posts are in view. The effect
    // runs after the composition that holds the new page, so the remeasure scrollToItem forces sees it.
    LaunchedEffect(firstPages) { if (firstPages > 0) listState.scrollToItem(0) }

    val currentPosts = posts.value
    val selectedBoard = boards.firstOrNull { it.id == boardId.intValue }
    Column(modifier = modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "共 ${formatCount(total.intValue)} 篇 · ${postSortOptions.firstOrNull { it.first == sort.value }?.second.orEmpty()}",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            TextButton(onClick = { filtersOpen = !filtersOpen }) {
                Icon(Icons.Outlined.FilterList, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(4.dp))
                Text(if (filtersOpen) "收起筛选" else "筛选")
            }
        }
        AnimatedVisibility(visible = filtersOpen) {
            PostsScreenSectionsContent(
                boards = boards,
                selectedBoardId = boardId.intValue,
                sort = sort.value,
                onBoardChange = onBoardClick,
                onSortChange = { sort.value = it },
                sortOptions = postSortOptions,
                filtersOpen = filtersOpen,
                onFiltersOpenChange = { filtersOpen = it },
            )
        }
        // The skeleton and the error box only replace an empty list; loaded posts stay on screen.
        when {
            loading && currentPosts.isEmpty() -> SkeletonList()
            error.value.isNotEmpty() && currentPosts.isEmpty() -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                ErrorBox(error.value) { retry++ }
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                BoardHeaderItem(selectedBoard, onUserClick)
                if (currentPosts.isEmpty()) {
                    item { EmptyBox("暂无帖子") }
                } else {
                    // Post ids are the keys; loadMore drops ids already listed, so none repeats.
                    items(currentPosts.size, key = { currentPosts[it].id }) { index ->
                        PostItem(currentPosts, index, onPostClick, onUserClick)
                    }
                    if (error.value.isNotEmpty()) {
                        item {
                            Text(
                                error.value,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    item {
                        LoadMoreItem(scope, client, page, pages, loadingMore, boardId, sort, posts, total, error)
                    }
                }
            }
        }
    }
}

/**
 * Appends the page after the current one, for the board and sort of the list shown. A second call
 * while one is running does nothing; the error text is cleared first and set on failure.
 */
internal fun loadMore(
    scope: CoroutineScope,
    loadingMore: MutableState<Boolean>,
    page: MutableIntState,
    pages: MutableIntState,
    api: ApiClient,
    boardId: MutableIntState,
    sort: MutableState<String>,
    posts: MutableState<List<Post>>,
    total: MutableIntState,
    error: MutableState<String>,
) {
    if (loadingMore.value) return
    loadingMore.value = true
    error.value = ""
    scope.launch {
        try {
            val next = api.posts(page.intValue + 1, boardId.intValue, sort.value)
            // A post created since the last page shifts the pages, so one may come back twice.
            posts.value = (posts.value + next.items).distinctBy { it.id }
            page.intValue = next.page
            pages.intValue = next.pages
            total.intValue = next.total
        } catch (err: Exception) {
            error.value = err.message ?: "加载失败。"
        } finally {
            loadingMore.value = false
        }
    }
}
