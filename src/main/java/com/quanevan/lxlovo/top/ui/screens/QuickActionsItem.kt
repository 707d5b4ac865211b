/*
 * Wraps the quick-action list in the same rounded, low-surface card style as InviteCardItem, and
 * passes the user data and all eight callbacks on unchanged.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.MeData

/**
 * Private to this file, so it can only be created and invoked here.
 */
private class QuickActionsItem(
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
        Card(
            modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerLow
            )
        ) {
            // A new QuickActionsColumn is built each time this invoke runs and is called at once
            // by the trailing (); without that call nothing would be drawn inside the card.
            QuickActionsColumn(
                me = me,
                onOpenNotifications = onOpenNotifications,
                onOpenMessages = onOpenMessages,
                onOpenFavorites = onOpenFavorites,
                onOpenMyPosts = onOpenMyPosts,
                onOpenBoards = onOpenBoards,
                onOpenOnline = onOpenOnline,
                onOpenAbout = onOpenAbout,
                onOpenSettings = onOpenSettings,
            )()
        }
    }
}
