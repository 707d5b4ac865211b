package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.quanevan.lxlovo.top.data.NotificationItem

private class NotificationItemRowContent(
    private val items: List<NotificationItem>,
    private val onPostClick: (Int) -> Unit,
    private val onMessageClick: (Int) -> Unit,
    private val selected: MutableState<NotificationItem?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        p1: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Keyed on the item and both callbacks, so the row keeps one onClick across
        // recompositions; selected is not a key and never causes a rebuild.
        val onClick: () -> Unit = remember(item, onPostClick, onMessageClick) {
            NotificationItemClickAction(item, onPostClick, onMessageClick, selected)
        }

        NotificationRow(item = item, onClick = onClick)
    }
}
