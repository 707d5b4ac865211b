/*
 * Draws the current user's summary as one rounded, full-width card inside a lazy list item. The
 * card holds a fixed headline, a person icon, a badge line fed by the profile state and a verify
 * button wired to the supplied callback. Content extends LazyItemScope, so only a lazy list item
 * can call it.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.User

/**
 * Keeps the MutableState itself, not a snapshot of its value, and passes that state on to the
 * badge text.
 */
internal class AccountScreenItem(
    private val profile: MutableState<User>,
    private val onOpenVerify: () -> Unit
) {
    // 当前用户卡片。
    @Composable
    fun LazyItemScope.Content() {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
        ) {
            // The list item's container is transparent so the card's secondary container colour
            // shows behind it.
            ListItem(
                headlineContent = { Text("l99互助") },
                supportingContent = { AccountBadgeText(profile).Content() },
                leadingContent = { Icon(Icons.Outlined.Person, contentDescription = null) },
                trailingContent = { AccountVerifyButton(onOpenVerify).Content() },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent)
            )
        }
    }
}
