/*
 * Adds one lazy-list row per moderator of a board, each showing a small avatar beside the
 * moderator's username. invoke must be called inside a LazyListScope builder, such as a lazy
 * column's content.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.Board
import com.quanevan.lxlovo.top.data.BoardModerator
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.ui.LxlovoAvatar

private class BoardModeratorItems(
    private val board: Board
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        val moderators = board.moderators
        // Keys join the board and moderator ids; for example, board 3 with moderator 7 gives
        // "3-7". This keeps rows distinct if several boards add moderators to the same list, where
        // keys must be unique.
        val moderatorKey: (BoardModerator) -> Any = { moderator ->
            "${board.id}-${moderator.id}"
        }
        // Count, keys and content all index the same moderators list read above, so they stay
        // aligned. An empty list adds no rows.
        scope.items(
            count = moderators.size,
            key = { index -> moderatorKey(moderators[index]) },
            itemContent = { index ->
                val moderator = moderators[index]
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Avatar needs a User; only name and avatar are known for a moderator
                    LxlovoAvatar(
                        user = User(
                            username = moderator.username,
                            avatarUrl = moderator.avatarUrl
                        ),
                        size = 20
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = moderator.username,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        )
    }
}
