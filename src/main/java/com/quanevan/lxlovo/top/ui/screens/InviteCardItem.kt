/*
 * Draws a full-width card with 22dp rounded corners and the low surface-container color, and
 * places ProfileInviteContent inside it, handing on the callback it was given.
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

internal class InviteCardItem(
    private val onOpenInvite: () -> Unit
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
            // The card sets only shape and color; what a tap does is decided by the caller's
            // onOpenInvite.
            ProfileInviteContent(onOpenInvite)
        }
    }
}
