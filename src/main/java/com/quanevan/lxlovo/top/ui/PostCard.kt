/*
 * Draws two cards: a post for feed lists and a board header. PostCard stacks pills, title, excerpt
 * and an optional cover above a footer whose author area has its own click, separate from the
 * card's onClick. Its counts go through formatCount and its time through formatTime.
 * BoardHeaderCard tints itself with the board's parsed colour and builds a minimal User for each
 * moderator so that LxlovoAvatar can draw it.
 */
package com.quanevan.lxlovo.top.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.quanevan.lxlovo.top.data.Board
import com.quanevan.lxlovo.top.data.Post
import com.quanevan.lxlovo.top.data.User

/**
 * A post in a list: board and flags, title, excerpt, cover, then the author line and counts.
 * Tapping the card opens the post; tapping the author gives the author's id.
 */
@Composable
fun PostCard(post: Post, onClick: () -> Unit, onUserClick: (Int) -> Unit) {
    // The whole card is clickable through onClick; only the author area in the footer reports a
    // different tap.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Pills come in a fixed order (board, pinned, featured, official), and each one is
            // skipped when it does not apply.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (post.boardName.isNotBlank()) BoardPill(post.boardName, post.boardColor)
                if (post.isPinned) BoardPill("置顶", "#C62828")
                if (post.isFeatured) BoardPill("精华", "#EF6C00")
                if (post.isOfficial) BoardPill("官方", "#2E7D32")
            }
            // The title is cut at two lines and the excerpt at three, each ending in an ellipsis.
            Text(
                post.title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (post.excerpt.isNotBlank()) {
                Text(
                    post.excerpt,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // A cover is shown only for a non-blank address, cropped to a full-width 160dp band.
            if (post.coverUrl.isNotBlank()) {
                AsyncImage(
                    model = post.coverUrl,
                    contentDescription = post.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(16.dp)),
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the author area all the width the three counters leave, so a
                // long name ellipsizes instead of pushing the counts off. The clickable sits on
                // this inner row, so taps here go to onUserClick with the author's id.
                Row(
                    Modifier.weight(1f).clickable { onUserClick(post.author.id) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    LxlovoAvatar(post.author, 22)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        post.author.username,
                        style = MaterialTheme.typography.labelMedium,
                        color = vipNameColor(post.author) ?: MaterialTheme.colorScheme.primary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.width(8.dp))
                    // Relative time; for example, a post 90 minutes old shows 1小时前, and one older
                    // than a week shows its date.
                    Text(formatTime(post.createdAt), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline, maxLines = 1)
                }
                // Counts are compacted; for example, 12345 views shows as 1.2万 and 1500 likes as
                // 1.5k.
                PostCount(Icons.Outlined.Visibility, post.views)
                PostCount(Icons.Outlined.ThumbUp, post.likes)
                PostCount(Icons.Outlined.ChatBubbleOutline, post.commentCount)
            }
        }
    }
}

/**
 * Each counter begins with its own 10dp spacer, which keeps the three counters apart from each
 * other and from the author area.
 */
@Composable
private fun PostCount(icon: ImageVector, value: Int) {
    Spacer(Modifier.width(10.dp))
    Icon(icon, null, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.outline)
    Spacer(Modifier.width(3.dp))
    Text(formatCount(value), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
}

/** The selected board above its posts: name, count, description and moderators (tap for a profile). */
@Composable
fun BoardHeaderCard(board: Board, onUserClick: (Int) -> Unit) {
    // parseColor falls back to the default board colour for a blank or bad value, so the header
    // always has a tint. The colour fills the card at 10% alpha and colours the name at full
    // strength.
    val color = parseColor(board.color)
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = color.copy(alpha = 0.10f)),
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(board.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold, color = color)
                Spacer(Modifier.width(8.dp))
                // For example, 2500 posts shows as 2.5k 篇.
                Text("${formatCount(board.postCount)} 篇", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
            }
            if (board.description.isNotBlank()) {
                Text(board.description, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (board.moderators.isNotEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("版主", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
                    board.moderators.forEach { moderator ->
                        Row(
                            Modifier.clickable { onUserClick(moderator.id) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A moderator only carries an id, name and avatar, so a User is built
                            // from those with its other fields at their defaults, just to draw the
                            // avatar.
                            LxlovoAvatar(User(id = moderator.id, username = moderator.username, avatarUrl = moderator.avatarUrl), 20)
                            Spacer(Modifier.width(4.dp))
                            Text(moderator.username, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
    }
}
