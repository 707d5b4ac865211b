/*
 * Renders the footer of a paged post list. While the current page is below the page count, it
 * shows either a spinner or a button that hands every state holder to loadMore. Otherwise it shows
 * an end-of-list note. The caller owns all state, and this composable only reads it. The spinner
 * replaces the button while the loading flag is true, so the button cannot be pressed again until
 * that flag clears.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.Post
import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyItemScope.LoadMoreItem(
    scope: CoroutineScope,
    api: ApiClient,
    pageState: MutableIntState,
    pagesState: MutableIntState,
    loadingMoreState: MutableState<Boolean>,
    boardIdState: MutableIntState,
    sortState: MutableState<String>,
    postsState: MutableState<List<Post>>,
    totalState: MutableIntState,
    errorState: MutableState<String>
) {
    // Reading the states during composition makes this item recompose when page, pages or the
    // loading flag change.
    val page = pageState.intValue
    val pages = pagesState.intValue
    val loadingMore = loadingMoreState.value
    // Example: page 2 with pages 5 shows the loader, while page 5 with pages 5, or page 0 with
    // pages 0, shows the end note.
    if (page < pages) {
        Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
            if (loadingMore) {
                CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
            } else {
                // The holders themselves are passed, not the values read above, so loadMore works
                // with whatever they hold at tap time.
                TextButton(onClick = {
                    loadMore(
                        scope,
                        loadingMoreState,
                        pageState,
                        pagesState,
                        api,
                        boardIdState,
                        sortState,
                        postsState,
                        totalState,
                        errorState
                    )
                }) { Text("点击加载更多") }
            }
        }
    } else {
        Text(
            "已经到底了",
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.labelSmall,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center
        )
    }
}
