/*
 * Builds a vertical list of eight tappable rows, each drawn by QuickAction and wired to its own
 * callback from the constructor. Faint dividers separate the rows, so seven dividers sit between
 * eight rows and none at either end. Only the notification and message rows read the MeData state;
 * every other subtitle is fixed text. Nothing is drawn until invoke is called during composition.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.quanevan.lxlovo.top.data.MeData

/**
 * Each callback is passed straight through as one row's onClick; apart from me, the class holds no
 * other state.
 */
internal class QuickActionsColumn(
    private val me: MeData,
    private val onOpenNotifications: () -> Unit,
    private val onOpenMessages: () -> Unit,
    private val onOpenFavorites: () -> Unit,
    private val onOpenMyPosts: () -> Unit,
    private val onOpenBoards: () -> Unit,
    private val onOpenOnline: () -> Unit,
    private val onOpenAbout: () -> Unit,
    private val onOpenSettings: () -> Unit
) {
    @Composable
    operator fun invoke() {
        // The Column has no modifier or arrangement, so spacing comes only from the rows and
        // dividers themselves.
        Column(
                ) {
                    // The subtitle shows the unread count only when it is above zero: with
                    // unreadNotifications = 3 it reads "3 条未读", while 0 or any negative value
                    // falls back to the fixed prompt.
                    QuickAction(
                        icon = Icons.Outlined.Notifications,
                        title = "通知",
                        subtitle = if (me.unreadNotifications > 0) {
                            "${me.unreadNotifications} 条未读"
                        } else {
                            "查看全部通知"
                        },
                        onClick = onOpenNotifications,
                    )
                    // Outline-variant color at 40% alpha keeps the separators light against the
                    // card; every divider in this column uses the same value.
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
                    )
                    // Same rule as the notification row, driven by unreadMessages instead.
                    QuickAction(
                        icon = Icons.Outlined.Forum,
                        title = "私信",
                        subtitle = if (me.unreadMessages > 0) {
                            "${me.unreadMessages} 条未读"
                        } else {
                            "和社区成员聊天"
                        },
                        onClick = onOpenMessages,
                    )
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
                    )
                    // From here on the subtitles do not depend on me, so these rows look the same
                    // for every user.
                    QuickAction(
                        icon = Icons.Outlined.FavoriteBorder,
                        title = "我的收藏",
                        subtitle = "收藏过的文章",
                        onClick = onOpenFavorites,
                    )
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
                    )
                    QuickAction(
                        icon = Icons.Outlined.Article,
                        title = "我的文章",
                        subtitle = "管理自己发布的文章",
                        onClick = onOpenMyPosts,
                    )
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
                    )
                    // Rows appear top to bottom in call order, so moving a call moves its row, and
                    // the divider next to it must move with it.
                    QuickAction(
                        icon = Icons.Outlined.Forum,
                        title = "论坛板块",
                        subtitle = "浏览全部板块",
                        onClick = onOpenBoards,
                    )
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
                    )
                    QuickAction(
                        icon = Icons.Outlined.People,
                        title = "在线用户",
                        subtitle = "看看谁正在社区里",
                        onClick = onOpenOnline,
                    )
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
                    )
                    QuickAction(
                        icon = Icons.Outlined.Info,
                        title = "关于 lxlovo",
                        subtitle = "社区介绍、数据与友情链接",
                        onClick = onOpenAbout,
                    )
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
                    )
                    // This is the last row, so no divider follows it.
                    QuickAction(
                        icon = Icons.Outlined.Settings,
                        title = "设置",
                        subtitle = "账号安全、通知、隐私与更新",
                        onClick = onOpenSettings,
                    )
                }
    }
}
