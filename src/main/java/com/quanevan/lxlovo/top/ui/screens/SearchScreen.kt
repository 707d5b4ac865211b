/*
 * Runs searches through one local search function, which trims the text, records it in AppPrefs
 * and launches api.search in the composition's coroutine scope. The search state (query, result,
 * searching, error) lives in SearchScreen. The body picks what to show from that state: loading,
 * error, the recent list, an empty notice or the results. SearchResults turns the result into lazy
 * items through the builders SearchFilterChipItem, SearchUserItem and SearchPostItem. It shows
 * each section only when the filter string allows it. The filter survives new searches, since
 * search never resets it.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.AppPrefs
import com.quanevan.lxlovo.top.data.SearchResult
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.ui.EmptyBox
import com.quanevan.lxlovo.top.ui.ErrorBox
import com.quanevan.lxlovo.top.ui.LoadingBox
import com.quanevan.lxlovo.top.ui.SectionHeader
import kotlinx.coroutines.launch

/**
 * Searches posts, users and boards through api.search. Before the first search it lists the
 * recent searches kept in AppPrefs; a board result goes to the Articles tab through onSearchBoard.
 */
@Composable
fun SearchScreen(
    api: ApiClient,
    initialQuery: String,
    onBack: () -> Unit,
    onOpenPost: (Int) -> Unit,
    onOpenUser: (Int) -> Unit,
    onSearchBoard: (Int) -> Unit
) {
    val context = LocalContext.current
    // Built once while the screen stays composed. recent is a Compose copy of the stored list and
    // is read again after every add or clear, because only that copy triggers a redraw.
    val prefs = remember { AppPrefs(context) }
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf(initialQuery) }
    var recent by remember { mutableStateOf(prefs.recentSearches) }
    var result by remember { mutableStateOf<SearchResult?>(null) }
    var searching by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // One of "all", "posts", "users" or "boards", matching the first fields of the chip list in
    // SearchResults.
    var filter by remember { mutableStateOf("all") }

    // Blank or whitespace-only input does nothing. Otherwise the field is replaced by the trimmed
    // text, and the query is saved to recents before the request starts, so it is kept even if the
    // search fails.
    fun search(text: String) {
        val q = text.trim()
        if (q.isEmpty()) return
        query = q
        prefs.addRecentSearch(q)
        recent = prefs.recentSearches
        // The old error is cleared here because the body checks error before result; left in
        // place, it would hide a later successful result.
        searching = true; error = null
        scope.launch {
            try {
                // result changes only on success, so a failed search leaves the previous result in
                // place behind the error box.
                result = api.search(q)
            } catch (e: Exception) {
                error = e.message ?: "搜索失败。"
            } finally {
                searching = false
            }
        }
    }

    // The SearchQuery route opens with its query already searched.
    LaunchedEffect(initialQuery) { if (initialQuery.isNotBlank()) search(initialQuery) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("搜索") },
                navigationIcon = { SearchBackButtonContent(onBack)() }
            )
        }
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            // Typing only updates query. A search runs only from the keyboard's Search action or
            // the trailing icon, and both use the field's current text.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text("搜索帖子、用户或版块") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { search(query) }),
                trailingIcon = { IconButton(onClick = { search(query) }) { Icon(Icons.Rounded.Search, "开始搜索") } },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            )
            val found = result
            // Checked in order: a running search, an error, no search yet (the recent list), all
            // three lists empty, then the results. For example, a result with no posts or users
            // but one board still shows the results.
            when {
                searching -> LoadingBox()
                // Retry runs the field's current text, which may have been edited since the failed
                // search.
                error != null -> ErrorBox(error!!) { search(query) }
                // Clearing empties the stored list and then reads it back, so the recent list
                // redraws empty.
                found == null -> RecentSearches(
                    recent = recent,
                    onPick = { search(it) },
                    onClear = { prefs.clearRecentSearches(); recent = prefs.recentSearches }
                )
                found.posts.isEmpty() && found.users.isEmpty() && found.boards.isEmpty() -> EmptyBox("没有找到相关内容")
                else -> SearchResults(found, filter, { filter = it }, onOpenPost, onOpenUser, onSearchBoard)
            }
        }
    }
}

/**
 * The kept queries, newest first, with a clear action; a tap searches that query again.
 */
@Composable
private fun RecentSearches(recent: List<String>, onPick: (String) -> Unit, onClear: () -> Unit) {
    // With no saved queries there is no header or clear action, only the prompt.
    if (recent.isEmpty()) {
        EmptyBox("输入关键词开始搜索")
        return
    }
    LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
        item { SectionHeader("最近搜索", actionText = "清除", onAction = onClear) }
        // Keys are the query strings and must be unique, so this relies on the stored list holding
        // each query once.
        items(count = recent.size, key = { recent[it] }) { index ->
            ListItem(
                headlineContent = { Text(recent[index]) },
                leadingContent = { Icon(Icons.Rounded.History, null) },
                modifier = Modifier.clickable { onPick(recent[index]) }
            )
        }
    }
}

/**
 * The filter chips, then the boards row, the users and the posts that the chosen kind allows.
 */
@Composable
private fun SearchResults(
    result: SearchResult,
    filter: String,
    onFilterChange: (String) -> Unit,
    onOpenPost: (Int) -> Unit,
    onOpenUser: (Int) -> Unit,
    onSearchBoard: (Int) -> Unit
) {
    // Each chip label carries its count, for example "帖子 3" for three posts; "all" has no count.
    val kinds = listOf(
        "all" to "全部",
        "posts" to "帖子 ${result.posts.size}",
        "users" to "用户 ${result.users.size}",
        "boards" to "版块 ${result.boards.size}"
    )
    // Each builder returns a lambda that takes the item scope and an index, and is called as
    // chip(this, index) inside the lazy lists below.
    val chip = SearchFilterChipItem(kinds, filter, onFilterChange)
    val userItem = SearchUserItem(result.users) { onOpenUser(it.id) }
    val postItem = SearchPostItem(result.posts, { onOpenPost(it.id) }, { onOpenUser(it.id) })
    LazyColumn(
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Fixed string keys for the single items keep their identity when the filter adds or
        // removes sections.
        item(key = "filters") {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(count = kinds.size) { index -> chip(this, index) }
            }
        }
        // A section shows when the filter is "all" or its own kind and its list is non-empty.
        // Under "users" with no users, only the chips remain.
        if (filter in setOf("all", "boards") && result.boards.isNotEmpty()) {
            item(key = "boards-header") { SectionHeader("版块") }
            item(key = "boards") { SearchBoardRowContent(result, onSearchBoard) }
        }
        if (filter in setOf("all", "users") && result.users.isNotEmpty()) {
            item(key = "users-header") { SectionHeader("用户") }
            // The "user-" and "post-" prefixes keep keys distinct when a user and a post share a
            // numeric id.
            items(count = result.users.size, key = { "user-${result.users[it].id}" }) { index -> userItem(this, index) }
        }
        if (filter in setOf("all", "posts") && result.posts.isNotEmpty()) {
            item(key = "posts-header") { SectionHeader("帖子") }
            items(count = result.posts.size, key = { "post-${result.posts[it].id}" }) { index -> postItem(this, index) }
        }
    }
}

/**
 * A user result; the whole row opens the user.
 */
@Composable
internal fun SearchUserCard(user: User, onUserClick: (User) -> Unit) {
    // Adapts UserRowCard's no-argument click to a callback that receives this user.
    UserRowCard(user) { onUserClick(user) }
}
