/*
 * Builds the account tab of a community app with Compose: a login prompt when there is no user, a
 * spinner while data loads, and otherwise a scrolling list of cards built from a MeData payload.
 * ProfileScreen owns the check-in state holders and one coroutine scope, and hands the same
 * instances to the check-in card and the full-screen calendar dialog, so both read and write one
 * set of flags. CheckinCalendar turns check-in records into a week strip and a browsable month
 * grid. It marks days by matching zero-padded year-month-day strings, and every day string it
 * builds itself comes from the same format. Every navigation is a callback passed in by the
 * caller; the smaller private composables here only lay out counts, rows and labels.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ViewList
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Diversity3
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.quanevan.lxlovo.top.data.AccountRestriction
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.CheckinRecord
import com.quanevan.lxlovo.top.data.MeData
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.ui.BoardPill
import com.quanevan.lxlovo.top.ui.EmailVerifiedChip
import com.quanevan.lxlovo.top.ui.LxlovoAvatar
import com.quanevan.lxlovo.top.ui.PostCard
import com.quanevan.lxlovo.top.ui.VipBadge
import com.quanevan.lxlovo.top.ui.formatCount
import com.quanevan.lxlovo.top.ui.vipNameColor
import java.util.Calendar
import java.util.Locale

/**
 * The user parameter only decides whether the login prompt or spinner appears; once past the
 * gates, every card reads the account from data.user instead.
 */
@Composable
fun ProfileScreen(
    client: ApiClient,
    user: User?,
    data: MeData?,
    loading: Boolean,
    loggedIn: Boolean,
    onLogin: () -> Unit,
    onNotifications: () -> Unit,
    onMessages: () -> Unit,
    onSettings: () -> Unit,
    onEditProfile: () -> Unit,
    onFavorites: () -> Unit,
    onMyPosts: () -> Unit,
    onBoards: () -> Unit,
    onOnline: () -> Unit,
    onAbout: () -> Unit,
    onRanking: () -> Unit,
    onShop: () -> Unit,
    onLevels: () -> Unit,
    onInvite: () -> Unit,
    onOpenFollows: (Int, String) -> Unit,
    onPostClick: (Int) -> Unit,
    onUserClick: (Int) -> Unit,
    onUserUpdated: (User) -> Unit,
    onRefreshMe: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A null user always ends in the early return below, so nothing after this block sees a
    // missing account.
    if (user == null) {
        // A spinner shows only while a logged-in session is loading its user. In every other case
        // without a user, including a failed load, the login prompt is shown.
        if (loggedIn && loading) {
            Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            Column(
                modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    imageVector = Icons.Outlined.Forum,
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.height(16.dp))
                Text("还没有登录", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Text(
                    "登录后可以发帖、评论、签到和收发私信",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(18.dp))
                Button(onClick = onLogin) { Text("登录 / 注册") }
                Spacer(Modifier.height(10.dp))
                TextButton(onClick = onSettings) { Text("设置") }
            }
        }
        return
    }

    // A true loading flag shows the spinner even when data is already present, so a refresh
    // replaces the whole list instead of drawing over stale content.
    if (data == null || loading) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }

    val me = data.user
    // The scope is tied to this composition, so work launched from the check-in card or dialog is
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // State holders rather than delegates: the check-in, calendar and banner pieces write them.
    val checking = remember { mutableStateOf(false) }
    val calendarOpen = remember { mutableStateOf(false) }
    val checkinMessage = remember { mutableStateOf<String?>(null) }
    val checkinError = remember { mutableStateOf<String?>(null) }
    val bannerDismissed = remember { mutableStateOf(false) }

    // The server's restriction list wins whenever it has entries; only an empty list falls back to
    // the user's own fields. For example, a user with status "banned" and isMuted true yields two
    // entries, ban then mute. A status other than exactly "banned" adds no ban entry.
    val restrictions = remember(data, me) {
        data.restrictions.ifEmpty {
            buildList {
                if (me.status == "banned") add(AccountRestriction("ban", me.banReason, me.bannedUntil))
                if (me.isMuted) add(AccountRestriction("mute", me.muteReason, me.mutedUntil))
            }
        }
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { ProfileHeroCard(me, onEditProfile, onShop) }
        // Each item key is built from the restriction type, so the list must not hold two
        // restrictions of the same type, because LazyColumn rejects duplicate keys.
        restrictions.forEach { restriction ->
            item(key = "restriction-${restriction.type}") {
                RestrictionCardItem(restriction)
            }
        }
        // The banner needs both an unverified email and no dismissal. The holder itself goes to
        // the content, so a write to it removes this item on the next composition. Because the
        // flag is only remembered, dismissal lasts while this screen stays in composition.
        if (!me.emailVerified && !bannerDismissed.value) {
            item {
                Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(MaterialTheme.colorScheme.tertiaryContainer)) {
                    EmailNoticeContent(bannerDismissed)
                }
            }
        }
        item { AccountStatsCard(data, onMyPosts, onFavorites) }
        item { FollowCard(onOpenFollows = onOpenFollows, user = me) }
        // The card gets the same calendarOpen, checking, error and message holders as the dialog
        // below, so a check-in started in one place shows its progress and result in the other.
        item {
            ProfileCheckinCard(
                calendarOpen = calendarOpen,
                profile = me,
                me = data,
                scope = scope,
                api = client,
                onUserUpdated = onUserUpdated,
                onRefreshMe = onRefreshMe,
                checkingIn = checking,
                checkinError = checkinError,
                checkinMessage = checkinMessage
            )(this)
        }
        item {
            Text(
                "功能",
                modifier = Modifier.padding(top = 6.dp),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge
            )
        }
        item { ProfileRankingCard(onRanking)(this) }
        item { ProfileShopCard(onShop)(this) }
        item { ProfileLevelsCard(onLevels)(this) }
        item { InviteCardItem(onInvite)() }
        // Eight rows, each separated by a divider; the settings and favourites callbacks are
        // reused from other parts of the screen.
        item {
            Card(
                shape = RoundedCornerShape(16.dp),
                elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
            ) {
                Column {
                    QuickAction(Icons.Outlined.Notifications, "通知中心", "回复、艾特、关注通知", onNotifications)
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    QuickAction(Icons.Outlined.Mail, "私信", "和其他用户聊天", onMessages)
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    QuickAction(Icons.Outlined.Bookmark, "我的收藏", "收藏过的帖子", onFavorites)
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    QuickAction(Icons.Outlined.Article, "我的帖子", "查看自己发布的内容", onMyPosts)
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    QuickAction(Icons.AutoMirrored.Outlined.ViewList, "版块", "浏览全部讨论版", onBoards)
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    QuickAction(Icons.Outlined.Diversity3, "在线用户", "查看当前在线用户", onOnline)
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    QuickAction(Icons.Outlined.Info, "关于社区", "规则、统计和开源说明", onAbout)
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    QuickAction(Icons.Outlined.Settings, "设置", "编辑资料、安全和头像", onSettings)
                }
            }
        }
        item {
            Text(
                "最近发帖",
                modifier = Modifier.padding(top = 6.dp),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge
            )
        }
        // An empty list shows a single placeholder item. Otherwise posts are keyed by id, so two
        // posts with the same id in recentPosts would break the list.
        if (data.recentPosts.isEmpty()) {
            item { EmptyState("还没有发帖", "去首页发第一帖吧") }
        } else {
            items(data.recentPosts, key = { it.id }) { post ->
                PostCard(
                    post = post,
                    onClick = { onPostClick(post.id) },
                    onUserClick = onUserClick
                )
            }
        }
    }

    // The dialog is drawn after the list and only while calendarOpen is true. Dismissing it or a
    // write from its content to the shared holder closes it.
    if (calendarOpen.value) {
        // Turning off the platform default width lets the Surface fill the whole window, not a
        // centred box.
        Dialog(
            onDismissRequest = { calendarOpen.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                CheckinCalendarContent(
                    me = data,
                    scope = scope,
                    api = client,
                    onUserUpdated = onUserUpdated,
                    onRefreshMe = onRefreshMe,
                    calendarOpen = calendarOpen,
                    checkingIn = checking,
                    checkinError = checkinError
                )
            }
        }
    }
}

/**
 * Shows one of two views at a time, switched by expanded: this week's strip or a month grid that
 * can step back through earlier months. Both views mark a cell as checked when its date string is
 * in checkedDays and as today when it equals the string captured at first composition. That
 * captured value is not recomputed while this stays in composition.
 */
@Composable
internal fun CheckinCalendar(recentCheckins: List<CheckinRecord>) {
    var expanded by remember { mutableStateOf(false) }
    var monthOffset by remember { mutableIntStateOf(0) }
    // Lookups match only when the record dates use the same zero-padded year-month-day form that
    // dayString produces.
    val checkedDays = remember(recentCheckins) { recentCheckins.map { it.date }.toSet() }
    val today = remember { dayString(Calendar.getInstance()) }

    // Animating content size keeps the height change smooth while one view shrinks and the other
    // expands.
    Column(modifier = Modifier.animateContentSize(animationSpec = tween(240))) {
        AnimatedVisibility(
            visible = !expanded,
            enter = fadeIn(animationSpec = tween(180)) + expandVertically(animationSpec = tween(260)),
            exit = fadeOut(animationSpec = tween(100)) + shrinkVertically(animationSpec = tween(200))
        ) {
            val weekMonday = remember {
                val c = Calendar.getInstance()
                // Days since Monday (Monday = 0 ... Sunday = 6)
                val dow = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7
                // The time fields are cleared so the Monday is midnight. With no remember key, the
                // week stays fixed while the strip stays in composition.
                c.also { it.add(Calendar.DAY_OF_MONTH, -dow); it.set(Calendar.HOUR_OF_DAY, 0); it.set(Calendar.MINUTE, 0); it.set(Calendar.SECOND, 0); it.set(Calendar.MILLISECOND, 0) }
            }
            // Each day is a clone because Calendar.add changes the instance in place; adding to
            // weekMonday itself would shift every later day.
            val weekDays = (0 until 7).map { offset -> (weekMonday.clone() as Calendar).also { it.add(Calendar.DAY_OF_MONTH, offset) } }
            // Counts only days of this Monday-to-Sunday week, so the result ranges from 0 to 7
            // whatever the length of recentCheckins.
            val weekCheckedCount = weekDays.count { checkedDays.contains(dayString(it)) }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.CalendarMonth, null, modifier = Modifier.size(17.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(6.dp))
                Text("本周签到", modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                Text("${weekCheckedCount}/7 天", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                listOf("一", "二", "三", "四", "五", "六", "日").forEach { day ->
                    Text(day, modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.outline)
                }
            }
            Spacer(Modifier.height(4.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                weekDays.forEach { date ->
                    val dateStr = dayString(date)
                    CheckinCell(date.get(Calendar.DAY_OF_MONTH), checkedDays.contains(dateStr), dateStr == today, Modifier.weight(1f))
                }
            }
            Spacer(Modifier.height(8.dp))
            // Only this button expands the calendar; collapsing is done from the month header.
            FilledTonalButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
                Text("查看完整日历", style = MaterialTheme.typography.labelSmall)
            }
        }

        AnimatedVisibility(
            visible = expanded,
            enter = fadeIn(animationSpec = tween(180)) + expandVertically(animationSpec = tween(260)),
            exit = fadeOut(animationSpec = tween(100)) + shrinkVertically(animationSpec = tween(200))
        ) {
            // Moving to day 1 before adding months keeps the result on the first of the target
            // month, and the weekday of that first day is what places the grid.
            val monthCal = remember(monthOffset) {
                Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, monthOffset) }
            }
            val monthYear = monthCal.get(Calendar.YEAR)
            val monthMonth = monthCal.get(Calendar.MONTH) + 1
            // Same Monday-first mapping as the week strip: the number of blank cells before day 1.
            val monthFirstDow = (monthCal.get(Calendar.DAY_OF_WEEK) + 5) % 7
            val daysInMonth = monthCal.getActualMaximum(Calendar.DAY_OF_MONTH)
            // Rounds up to whole weeks. A 31-day month starting on Sunday gives (6 + 31 + 6) / 7 =
            // 6 rows; a 28-day month starting on Monday gives (0 + 28 + 6) / 7 = 4.
            val rows = (monthFirstDow + daysInMonth + 6) / 7
            val monthKey = String.format(Locale.CHINA, "%04d-%02d", monthYear, monthMonth)
            // Counts records whose date begins with the year-month prefix, so this relies on the
            // same zero-padded format as checkedDays.
            val monthCheckedCount = recentCheckins.count { it.date.startsWith(monthKey) }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("$monthYear 年 $monthMonth 月", modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                Text("已签 $monthCheckedCount 天", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                // Going back has no lower bound, while going forward stops at offset 0. The check
                // inside the click handler and the enabled flag both keep the grid from passing
                // the current month.
                IconButton(onClick = { monthOffset -= 1 }, modifier = Modifier.size(30.dp)) {
                    Icon(Icons.Outlined.ChevronLeft, null, modifier = Modifier.size(18.dp))
                }
                IconButton(onClick = { if (monthOffset < 0) monthOffset += 1 }, modifier = Modifier.size(30.dp), enabled = monthOffset < 0) {
                    Icon(Icons.Outlined.ChevronRight, null, modifier = Modifier.size(18.dp))
                }
                // Collapsing also resets the offset, so the next expand opens on the current
                // month.
                TextButton(onClick = { expanded = false; monthOffset = 0 }) {
                    Text("收起", style = MaterialTheme.typography.labelSmall)
                }
            }
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                listOf("一", "二", "三", "四", "五", "六", "日").forEach { day ->
                    Text(day, modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.outline)
                }
            }
            Spacer(Modifier.height(4.dp))
            for (row in 0 until rows) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    for (col in 0 until 7) {
                        // Maps a grid cell to a day of the month. If the month starts on Wednesday
                        // (monthFirstDow 2), row 0, col 0 gives 0 - 2 + 1 = -1, which is a blank,
                        // and col 2 gives 1. Blanks are weighted spacers so the columns stay
                        // aligned.
                        val dayNum = row * 7 + col - monthFirstDow + 1
                        if (dayNum < 1 || dayNum > daysInMonth) {
                            Spacer(Modifier.weight(1f))
                        } else {
                            // Built with the same pattern and locale as dayString so that both the
                            // checked and the today comparisons match.
                            val dateStr = String.format(Locale.CHINA, "%04d-%02d-%02d", monthYear, monthMonth, dayNum)
                            CheckinCell(dayNum, checkedDays.contains(dateStr), dateStr == today, Modifier.weight(1f))
                        }
                    }
                }
                Spacer(Modifier.height(4.dp))
            }
        }
    }
}

/**
 * When a day is both checked and today, the checked colours win; today alone gets the container
 * colours.
 */
@Composable
private fun CheckinCell(dayNumber: Int, checked: Boolean, isToday: Boolean, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.height(32.dp),
        shape = RoundedCornerShape(10.dp),
        color = when { checked -> MaterialTheme.colorScheme.primary; isToday -> MaterialTheme.colorScheme.primaryContainer; else -> MaterialTheme.colorScheme.surfaceContainerHigh }
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(dayNumber.toString(), style = MaterialTheme.typography.labelSmall, fontWeight = if (isToday || checked) FontWeight.Bold else FontWeight.Normal,
                color = when { checked -> MaterialTheme.colorScheme.onPrimary; isToday -> MaterialTheme.colorScheme.onPrimaryContainer; else -> MaterialTheme.colorScheme.onSurfaceVariant })
        }
    }
}

/**
 * Calendar months start at 0, hence the + 1. A fixed locale keeps the digits and format
 * independent of the device's locale settings.
 */
private fun dayString(cal: Calendar): String =
    String.format(Locale.CHINA, "%04d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))

/**
 * A null onClick leaves the modifier as given, so the card is clickable only when a handler is
 * passed.
 */
@Composable
private fun StatCard(label: String, value: Int, modifier: Modifier = Modifier, onClick: (() -> Unit)? = null) {
    Card(
        modifier = modifier.then(onClick?.let { Modifier.clickable(onClick = it) } ?: Modifier),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(value.toString(), fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleLarge)
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
internal fun QuickAction(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit
) {
    // Making the row clickable before adding padding makes the whole padded row the touch target.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        Icon(Icons.Outlined.ChevronRight, null, tint = MaterialTheme.colorScheme.outline)
    }
}

/**
 * The header card: avatar, name with the VIP label, level and its progress, bio and coins. The coin
 * line opens the shop, where coins buy memberships.
 */
@Composable
private fun ProfileHeroCard(me: User, onEditProfile: () -> Unit, onOpenShop: () -> Unit) {
    Card(
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                LxlovoAvatar(me, 64)
                Spacer(Modifier.width(14.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A non-filling weight lets a long name shrink and end in an ellipsis so
                        // the VIP badge still fits, without stretching short names. A null from
                        // vipNameColor falls back to the card's text colour.
                        Text(
                            me.username,
                            modifier = Modifier.weight(1f, fill = false),
                            color = vipNameColor(me) ?: MaterialTheme.colorScheme.onPrimaryContainer,
                            fontWeight = FontWeight.ExtraBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleLarge
                        )
                        if (me.vipActive) VipBadge(me)
                    }
                    Spacer(Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Trimming drops the trailing space when levelName is empty: level 3 with
                        // no name shows "Lv.3".
                        BoardPill("Lv.${me.level} ${me.levelName}".trim(), me.levelColor)
                        if (me.emailVerified) EmailVerifiedChip()
                    }
                }
                FilledTonalButton(onClick = onEditProfile) { Text("编辑资料") }
            }
            if (me.bio.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                Text(me.bio, color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(12.dp))
            // levelProgress is a percentage of the way to the next level.
            LinearProgressIndicator(progress = { me.levelProgress / 100f }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The distance to the next level is shown only when toNext is positive; zero or
                // below shows experience alone.
                Text(
                    if (me.toNext > 0) "经验 ${me.exp} · 距下一级 ${me.toNext}" else "经验 ${me.exp}",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.labelSmall
                )
                // Only the coin text is clickable, not the whole row.
                Text(
                    "金币 ${formatCount(me.coins)}",
                    modifier = Modifier.clickable(onClick = onOpenShop),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}

/**
 * Post, comment, favourite and like counts. Posts open my posts and favourites open my favourites;
 * the other two only show their count.
 */
@Composable
private fun AccountStatsCard(data: MeData, onOpenMyPosts: () -> Unit, onOpenFavorites: () -> Unit) {
    // Equal weights give the four counts the same width whatever their number of digits.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        StatCard("帖子", data.stats.posts, Modifier.weight(1f), onOpenMyPosts)
        StatCard("评论", data.stats.comments, Modifier.weight(1f))
        StatCard("收藏", data.stats.favorites, Modifier.weight(1f), onOpenFavorites)
        StatCard("获赞", data.stats.likes, Modifier.weight(1f))
    }
}

/**
 * Follower and following counts; each half opens that list of the user.
 */
@Composable
private fun FollowCard(onOpenFollows: (Int, String) -> Unit, user: User) {
    Card(
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Both halves pass the same user id and differ only in the list name sent to the
            // callback, "followers" or "following".
            FollowCount("粉丝", user.followersCount, Modifier.weight(1f)) { onOpenFollows(user.id, "followers") }
            Box(Modifier.width(1.dp).height(28.dp).background(MaterialTheme.colorScheme.outlineVariant))
            FollowCount("关注", user.followingCount, Modifier.weight(1f)) { onOpenFollows(user.id, "following") }
        }
    }
}

@Composable
private fun FollowCount(label: String, value: Int, modifier: Modifier, onClick: () -> Unit) {
    // As in QuickAction, the click area includes the vertical padding.
    Column(
        modifier = modifier.clickable(onClick = onClick).padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(formatCount(value), fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * A centred title with a hint below it, for a section with nothing to list.
 */
@Composable
private fun EmptyState(title: String, subtitle: String) {
    // Vertical padding gives the empty section some height inside the list.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}
