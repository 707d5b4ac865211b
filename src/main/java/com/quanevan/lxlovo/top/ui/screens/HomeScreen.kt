package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Whatshot
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.quanevan.lxlovo.top.data.Announcement
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.Board
import com.quanevan.lxlovo.top.data.HomeData
import com.quanevan.lxlovo.top.data.Post
import com.quanevan.lxlovo.top.ui.ErrorBox
import com.quanevan.lxlovo.top.ui.EmptyBox
import com.quanevan.lxlovo.top.ui.HtmlContent
import com.quanevan.lxlovo.top.ui.PostCard
import com.quanevan.lxlovo.top.ui.SectionHeader
import com.quanevan.lxlovo.top.ui.SkeletonList
import com.quanevan.lxlovo.top.ui.formatCount
import com.quanevan.lxlovo.top.ui.parseColor
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Home feed: carousel, announcements, boards, several post lists and stats, all built from a
 * single api.home() response. Pull-to-refresh replaces that response in place.
 */
@Composable
fun HomeScreen(
    api: ApiClient,
    reloadKey: Int,
    onPostClick: (Int) -> Unit,
    onUserClick: (Int) -> Unit,
    onBoardClick: (Board) -> Unit,
    onAllBoards: () -> Unit,
    onViewAllPosts: () -> Unit,
    onOpenLink: (String) -> Unit,
    onInitialLoaded: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    var home by remember { mutableStateOf<HomeData?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var announcement by remember { mutableStateOf<Announcement?>(null) }
    var retry by remember { mutableIntStateOf(0) }
    var refreshing by remember { mutableStateOf(false) }
    // Scope is tied to this composition. A refresh still running when the screen leaves is
    // cancelled.
    val scope = rememberCoroutineScope()

    // Reruns when the caller bumps reloadKey or the error box bumps retry. onInitialLoaded fires
    // after every successful load from this effect, but never after a pull-to-refresh.
    LaunchedEffect(reloadKey, retry) {
        // Shows the skeleton only on the first load. A reload with data already on screen keeps
        // that content visible instead of blanking it.
        loading = home == null
        error = null
        try {
            home = api.home()
            onInitialLoaded()
        } catch (err: Exception) {
            // Falls back to a fixed message when the exception carries none.
            error = err.message ?: "首页加载失败。"
        } finally {
            loading = false
        }
    }

    // Pull-to-refresh keeps the current content; an error is only shown when nothing is loaded yet.
    fun refresh() {
        // Drops a pull while a refresh is already running, so two network calls don't race to
        // overwrite home.
        if (refreshing) return
        scope.launch {
            refreshing = true
            try {
                home = api.home()
                // Clears any earlier error so it cannot resurface if home later becomes null.
                error = null
            } catch (err: Exception) {
                // A failed refresh keeps the content already shown and reports nothing. The error
                // is recorded only when there is no data to fall back on.
                if (home == null) {
                    error = err.message ?: "首页加载失败。"
                }
            } finally {
                refreshing = false
            }
        }
    }

    // Copied to a local val so the null checks below smart-cast. The delegated var home cannot be
    // smart-cast.
    val currentHome = home
    // Order matters: the skeleton shows while the first load runs, and the error shows only when
    // nothing is loaded. The empty box covers the case where loading has ended with no data and no
    // error.
    when {
        loading && currentHome == null -> SkeletonList(modifier)
        error != null && currentHome == null -> Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // Incrementing retry changes the LaunchedEffect key, which restarts the load.
            ErrorBox(error!!) { retry++ }
        }
        currentHome == null -> EmptyBox("暂无内容", modifier)
        else -> PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = ::refresh,
            modifier = modifier.fillMaxSize(),
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each section, header included, is left out entirely when its list is empty.
                if (currentHome.carousels.isNotEmpty()) {
                    item { HeroCarousel(currentHome, onOpenLink) }
                }
                if (currentHome.announcements.isNotEmpty()) {
                    item { SectionHeader("公告") }
                    // Keys get a section prefix because the same post or id can appear in several
                    // sections of this one LazyColumn. LazyColumn keys must be unique across the
                    // whole list, and a duplicate key throws at runtime.
                    items(currentHome.announcements, key = { "announcement-${it.id}" }) { item ->
                        AnnouncementBar(item) { announcement = item }
                    }
                }
                if (currentHome.boards.isNotEmpty()) {
                    item {
                        Column {
                            SectionHeader("热门板块", actionText = "全部", onAction = onAllBoards)
                            LazyRow(
                                contentPadding = PaddingValues(horizontal = 0.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                // This LazyRow has its own key space, so plain board ids only need
                                // to be unique among the boards.
                                items(currentHome.boards, key = { it.id }) { board ->
                                    BoardChip(board) { onBoardClick(board) }
                                }
                            }
                        }
                    }
                }
                if (currentHome.pinned.isNotEmpty()) {
                    item { SectionHeader("置顶帖子", actionText = "全部", onAction = onViewAllPosts) }
                    items(currentHome.pinned, key = { "pinned-${it.id}" }) { post ->
                        PostCard(post, onClick = { onPostClick(post.id) }, onUserClick = onUserClick)
                    }
                }
                if (currentHome.latest.isNotEmpty()) {
                    item { SectionHeader("最新主题", actionText = "全部", onAction = onViewAllPosts) }
                    items(currentHome.latest, key = { "latest-${it.id}" }) { post ->
                        PostCard(post, onClick = { onPostClick(post.id) }, onUserClick = onUserClick)
                    }
                }
                if (currentHome.hot.isNotEmpty()) {
                    item { SectionHeader("热门主题", actionText = "全部", onAction = onViewAllPosts) }
                    items(currentHome.hot, key = { "hot-${it.id}" }) { post ->
                        HotPostRow(post, onClick = { onPostClick(post.id) }, onUserClick = onUserClick)
                    }
                }
                if (currentHome.featured.isNotEmpty()) {
                    item { SectionHeader("精华帖子") }
                    // Only the first three featured posts are listed, whatever the list length.
                    items(currentHome.featured.take(3), key = { "featured-${it.id}" }) { post ->
                        PostCard(post, onClick = { onPostClick(post.id) }, onUserClick = onUserClick)
                    }
                }
                if (currentHome.random.isNotEmpty()) {
                    item { SectionHeader("随便看看") }
                    items(currentHome.random, key = { "random-${it.id}" }) { post ->
                        PostCard(post, onClick = { onPostClick(post.id) }, onUserClick = onUserClick)
                    }
                }
                // The stats card is always the last item, even when every list above is empty.
                item { StatsCard(currentHome) }
            }
        }
    }

    // Placed outside the when so the dialog can open over the loaded list. Clearing announcement
    // is the only way to close it.
    announcement?.let { item ->
        AlertDialog(
            onDismissRequest = { announcement = null },
            confirmButton = { TextButton(onClick = { announcement = null }) { Text("关闭") } },
            icon = { Icon(Icons.Outlined.Campaign, contentDescription = null) },
            title = { Text(item.title) },
            text = { Column { HtmlContent(item.content) } },
        )
    }
}

/**
 * Swipeable banner over home.carousels, with auto-advance and page dots.
 */
@Composable
private fun HeroCarousel(home: HomeData, onOpenLink: (String) -> Unit) {
    // pageCount is a lambda, so the pager follows the current list size.
    val pagerState = rememberPagerState(pageCount = { home.carousels.size })
    // Auto-advances every 5 seconds and wraps to the first page. With 3 slides, page 2 goes to (2
    // + 1) % 3 = 0. The loop only runs with more than one slide. It restarts when the slide count
    // changes and stops when the carousel leaves composition.
    LaunchedEffect(pagerState, home.carousels.size) {
        if (home.carousels.size > 1) {
            while (true) {
                delay(5_000)
                pagerState.animateScrollToPage((pagerState.currentPage + 1) % home.carousels.size)
            }
        }
    }
    Column {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth(),
            pageSpacing = 10.dp,
        ) { page ->
            val carousel = home.carousels[page]
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(MaterialTheme.colorScheme.primaryContainer)
                    .clickable(enabled = carousel.link.isNotBlank()) { onOpenLink(carousel.link) },
            ) {
                AsyncImage(
                    model = carousel.imageUrl,
                    contentDescription = carousel.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    placeholder = ColorPainter(MaterialTheme.colorScheme.primaryContainer),
                )
                // Dark gradient at the bottom keeps the white title and subtitle readable over any
                // image.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(Color.Transparent, Color.Black.copy(alpha = 0.72f)),
                            ),
                        ),
                )
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(18.dp),
                ) {
                    Text(
                        carousel.title,
                        color = Color.White,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    if (carousel.subtitle.isNotBlank()) {
                        Text(
                            carousel.subtitle,
                            color = Color.White.copy(alpha = 0.82f),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
        // Dots appear only with more than one slide. The current page's dot is larger and uses the
        // primary color.
        if (home.carousels.size > 1) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.Center,
            ) {
                repeat(home.carousels.size) { index ->
                    val selected = pagerState.currentPage == index
                    Box(
                        modifier = Modifier
                            .padding(horizontal = 3.dp)
                            .size(if (selected) 7.dp else 5.dp)
                            .clip(CircleShape)
                            .background(
                                if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                            ),
                    )
                }
            }
        }
    }
}

@Composable
internal fun AnnouncementBar(announcement: Announcement, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.tertiaryContainer,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Outlined.Campaign,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onTertiaryContainer,
            )
            Spacer(Modifier.size(9.dp))
            Text(
                announcement.title,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onTertiaryContainer,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
            Icon(
                Icons.Outlined.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onTertiaryContainer,
            )
        }
    }
}

/**
 * Fixed-size 154×82 dp card so chips line up evenly in the horizontal row.
 */
@Composable
internal fun BoardChip(board: Board, onClick: () -> Unit) {
    // The board's own color tints the chip: 12% alpha for the background, 18% for the icon tile,
    // full strength for text and icon.
    val color = parseColor(board.color)
    Surface(
        modifier = Modifier
            .width(154.dp)
            .height(82.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(22.dp),
        color = color.copy(alpha = 0.12f),
        contentColor = color,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                modifier = Modifier.size(38.dp),
                shape = RoundedCornerShape(14.dp),
                color = color.copy(alpha = 0.18f),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(Icons.Outlined.Forum, contentDescription = null, tint = color)
                }
            }
            Spacer(Modifier.width(9.dp))
            Column {
                Text(
                    board.name,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Post count goes through formatCount before the unit label is added.
                Text(
                    "${formatCount(board.postCount)} 篇",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

@Composable
internal fun HotPostRow(post: Post, onClick: () -> Unit, onUserClick: (Int) -> Unit) {
    // The trailing number is views + likes × 8. For example, 1200 views and 50 likes show as
    // formatCount(1600).
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.primaryContainer,
            ) {
                Icon(Icons.Outlined.Whatshot, contentDescription = null)
            }
            Spacer(Modifier.size(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    post.title,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    "${post.boardName} · ${post.author.username}",
                    color = MaterialTheme.colorScheme.outline,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Heat score: views plus weighted likes.
            Text(
                formatCount(post.views + post.likes * 8),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Community totals shown at the bottom of the feed.
 */
@Composable
private fun StatsCard(home: HomeData) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Text(
                "社区数据",
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Five stats share one row, spaced evenly by SpaceBetween. Every value goes
                // through formatCount.
                StatItem("成员", home.stats.users)
                StatItem("帖子", home.stats.posts)
                StatItem("评论", home.stats.comments)
                StatItem("今日发帖", home.stats.todayPosts)
                StatItem("在线", home.stats.online)
            }
        }
    }
}

@Composable
private fun StatItem(label: String, value: Int) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            formatCount(value),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            label,
            color = MaterialTheme.colorScheme.onSecondaryContainer.copy(alpha = 0.72f),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
