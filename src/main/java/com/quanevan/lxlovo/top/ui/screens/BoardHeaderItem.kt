/*
 * Adds one header card item to a lazy list for the selected board, or nothing when no board is
 * selected.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.lazy.LazyListScope

import com.quanevan.lxlovo.top.data.Board
import com.quanevan.lxlovo.top.ui.BoardHeaderCard

internal fun LazyListScope.BoardHeaderItem(
    selectedBoard: Board?,
    onUserClick: (Int) -> Unit,
) {
    if (selectedBoard == null) return
    item {
        BoardHeaderCard(selectedBoard, onUserClick)
    }
}
