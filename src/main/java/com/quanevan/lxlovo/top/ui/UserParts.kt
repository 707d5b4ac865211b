package com.quanevan.lxlovo.top.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.quanevan.lxlovo.top.data.User

/** Background colours for the initial, picked by the name so one user keeps one colour. */
private val avatarPalette = listOf(
    Color(0xFF4F5BD5), Color(0xFFC62828), Color(0xFF2E7D32), Color(0xFFEF6C00),
    Color(0xFF6A1B9A), Color(0xFF00838F), Color(0xFFAD1457), Color(0xFF5D4037),
)

/**
 * A user picture: the name's initial on a colour, covered by the image at [url] once it loads.
 * A [content] slot replaces the image when the caller draws its own.
 */
@Composable
fun Avatar(
    name: String?,
    url: String?,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    shape: Shape = CircleShape,
    content: (@Composable () -> Unit)? = null,
) {
    val label = name?.trim().orEmpty()
    val color = avatarPalette[Math.floorMod(label.hashCode(), avatarPalette.size)]
    Box(modifier.size(size).clip(shape).background(color), contentAlignment = Alignment.Center) {
        Text(
            label.firstOrNull()?.uppercase() ?: "?",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            fontSize = (size.value * 0.42f).sp,
        )
        if (content != null) {
            content()
        } else if (!url.isNullOrBlank()) {
            AsyncImage(model = url, contentDescription = label, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
    }
}

/** A user's round avatar, [size] in dp. */
@Composable
fun LxlovoAvatar(user: User, size: Int, modifier: Modifier = Modifier) {
    Avatar(user.username, user.avatarUrl, modifier, size.dp)
}

/** A small rounded label tinted with [colorHex]: a board name, a level, a badge. */
@Composable
fun BoardPill(text: String, colorHex: String) {
    val color = parseColor(colorHex)
    Surface(shape = RoundedCornerShape(50), color = color.copy(alpha = 0.14f), contentColor = color) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/** The "email verified" mark beside a user's name. */
@Composable
fun EmailVerifiedChip() {
    Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.primaryContainer) {
        Row(
            Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Icon(Icons.Default.Done, null, Modifier.size(12.dp), MaterialTheme.colorScheme.primary)
            Text("邮箱已验证", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
        }
    }
}

/** The VIP label in the VIP colour. */
@Composable
fun VipBadge(user: User) {
    val color = parseColorOrNull(user.vipColor) ?: Color(0xFFD4A017)
    Surface(shape = RoundedCornerShape(50), color = color) {
        Text(
            user.vipLabel.ifBlank { "VIP" },
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Black,
            color = Color.White,
            maxLines = 1,
        )
    }
}

/** The user's certification badges, at most [max] of them. */
@Composable
fun UserBadges(user: User, max: Int) {
    if (user.badges.isEmpty()) return
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        user.badges.take(max).forEach { BoardPill(it.name, it.color) }
    }
}

/** A byline: the author's avatar and name, then the relative time. */
@Composable
fun EntityMeta(user: User?, createdAt: String?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (user != null) {
            LxlovoAvatar(user, 20)
            Spacer(Modifier.width(6.dp))
            Text(
                user.username,
                style = MaterialTheme.typography.labelMedium,
                color = vipNameColor(user) ?: MaterialTheme.colorScheme.primary,
                maxLines = 1,
            )
            Spacer(Modifier.width(8.dp))
        }
        Text(formatTime(createdAt), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
    }
}
