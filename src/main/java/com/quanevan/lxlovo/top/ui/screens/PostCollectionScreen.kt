/*
 * Shows a paged post list that grows at the bottom. PostCollectionScreen loads page 1 through
 * loader when entered or retried. After that, the local loadMore asks for page + 1 each time a
 * footer button is tapped and appends the result. page and pages come from each response and
 * decide whether the footer offers more. Both loads share error: it shows the full error view
 * while nothing is listed, and a retry button in the footer otherwise.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.Post
import com.quanevan.lxlovo.top.data.PostPage
import com.quanevan.lxlovo.top.ui.EmptyBox
import com.quanevan.lxlovo.top.ui.ErrorBox
import com.quanevan.lxlovo.top.ui.LoadingBox
import kotlinx.coroutines.launch

/**
 * A paged post list under `title`: the favourites and the own posts share it, each with its
 * loader (FavoritesLoader, MyPostsLoader), which maps a page number to that page.
 */
@Composable
fun PostCollectionScreen(
    api: ApiClient,
    title: String,
    loader: suspend (Int) -> PostPage,
    onBack: () -> Unit,
    onOpenPost: (Int) -> Unit,
    onOpenUser: (Int) -> Unit
) {
    val scope = rememberCoroutineScope()
    var posts by remember { mutableStateOf<List<Post>>(emptyList()) }
    // page 0 with pages 1 is the state before the first response, and the first load replaces
    // both.
    var page by remember { mutableIntStateOf(0) }
    var pages by remember { mutableIntStateOf(1) }
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var retry by remember { mutableIntStateOf(0) }

    // Keyed by loader as well as retry, so a loader with a new identity restarts from page 1.
    // Callers must pass a loader that stays the same across recompositions, or each recomposition
    // reloads. Old posts stay shown until the new first page replaces them.
    LaunchedEffect(loader, retry) {
        loading = true; error = null
        try {
            val first = loader(1)
            posts = first.items
            page = first.page
            pages = first.pages
        } catch (e: Exception) {
            error = e.message ?: "加载失败。"
        } finally {
            loading = false
        }
    }

    // Guarded so only one page loads at a time and nothing loads past the last page. Example: with
    // page 2 of 3 it asks for page 3, and with page 3 of 3 it returns at once.
    fun loadMore() {
        if (loadingMore || page >= pages) return
        loadingMore = true
        scope.launch {
            try {
                val next = loader(page + 1)
                // A post that moved between pages while paging is shown once.
                posts = (posts + next.items).distinctBy { it.id }
                // pages is taken from each response, so a total that shrinks ends paging sooner.
                page = next.page
                pages = next.pages
                // Clearing error swaps the footer's retry button back to the normal load-more
                // button.
                error = null
            } catch (e: Exception) {
                error = e.message ?: "加载失败。"
            } finally {
                loadingMore = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回") } }
            )
        }
    ) { inner ->
        when {
            // The spinner shows only before anything is listed; a reload over shown posts keeps
            // the posts visible.
            loading && posts.isEmpty() -> LoadingBox(Modifier.padding(inner))
            error != null && posts.isEmpty() -> Column(Modifier.fillMaxSize().padding(inner), verticalArrangement = Arrangement.Center) {
                ErrorBox(error!!) { retry++ }
            }
            posts.isEmpty() -> EmptyBox("暂无内容", Modifier.padding(inner))
            else -> {
                // The list reads one snapshot of the posts: the item count and the item content then always agree.
                val shown = posts
                // PostCollectionItemContent receives the snapshot and two callbacks that pass on a
                // post's id or its author's id.
                val itemContent = PostCollectionItemContent(shown, { onOpenPost(it.id) }, { onOpenUser(it.author.id) })
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(inner),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    items(count = shown.size, key = { shown[it].id }) { index -> itemContent(this, index) }
                    // A String key, unlike the Int post ids, so it cannot collide with a post's
                    // key.
                    item(key = "footer") {
                        Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                            // loadingMore is checked first, so a retry in progress shows the
                            // spinner instead of the old error.
                            when {
                                loadingMore -> CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                                // A failed next page keeps what is shown and offers the same page again.
                                error != null -> TextButton(onClick = { loadMore() }) { Text("$error 点击重试") }
                                // Nothing loads on scroll; more pages load only when this button
                                // is tapped.
                                page < pages -> TextButton(onClick = { loadMore() }) { Text("点击加载更多") }
                                else -> Text(
                                    "已经到底了",
                                    modifier = Modifier.fillMaxWidth(),
                                    color = MaterialTheme.colorScheme.outline,
                                    style = MaterialTheme.typography.labelSmall,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
