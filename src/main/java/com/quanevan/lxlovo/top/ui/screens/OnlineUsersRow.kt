/*
 * Renders the online users of an AboutData as a horizontally scrolling row, each user a 66dp
 * column with an avatar over a one-line name. Tapping a column passes that user's id to the
 * callback given at construction. The content is an extension on LazyItemScope, so it is called
 * from within a lazy list's item.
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
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.AboutData
import com.quanevan.lxlovo.top.ui.LxlovoAvatar

internal class OnlineUsersRow(
    private val about: AboutData,
    private val onUserClick: (Int) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke() {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keys include the user id, so duplicate ids make LazyRow throw.
            items(about.online, key = { "about-user-${it.id}" }) { user ->
                Column(
                    modifier = Modifier.width(66.dp).clickable { onUserClick(user.id) },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    LxlovoAvatar(user, 48)
                    Text(user.username, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
