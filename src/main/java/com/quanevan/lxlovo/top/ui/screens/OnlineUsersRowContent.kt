/*
 * Draws a sideways-scrolling strip of users inside an item of an enclosing lazy list. Each user
 * gets a fixed-width column with the avatar above a one-line name. Tapping anywhere in that column
 * passes the user's id to onUserClick.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.ui.LxlovoAvatar

// Horizontal row of online users, each shown as avatar and name.
@Composable
internal fun LazyItemScope.OnlineUsersRowContent(
    online: List<User>,
    onUserClick: (Int) -> Unit,
) {
    // spacedBy puts 12.dp only between neighbouring entries, not before the first or after the
    // last.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Keys are "online-" plus the id, so ids must be unique within online: two equal keys in
        // one LazyRow throw.
        items(online, key = { "online-${it.id}" }) { user ->
            Column(
                modifier = Modifier
                    .width(64.dp)
                    .clickable { onUserClick(user.id) },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                LxlovoAvatar(user = user, size = 44)
                // One line with an ellipsis keeps long names inside the 64.dp column instead of
                // widening it or wrapping.
                Text(
                    text = user.username,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
