/*
 * Adds one item to a vertical lazy list that holds a section header with an action, followed by a
 * horizontally scrolling row of chips built from the boards in the home data.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.Board
import com.quanevan.lxlovo.top.data.HomeData
import com.quanevan.lxlovo.top.ui.SectionHeader

fun LazyListScope.homeBoardsItem(
    home: HomeData,
    onAllBoards: () -> Unit,
    onBoardClick: (Board) -> Unit
) = item {
    Column {
        SectionHeader("板块", actionText = "全部", onAction = onAllBoards)
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each chip is keyed by board id and passes its own Board to the click callback. Board
            // ids must be unique, because a lazy list does not accept duplicate keys.
            items(home.boards, key = { it.id }) { board ->
                BoardChip(
                    board = board,
                    onClick = { onBoardClick(board) }
                )
            }
        }
    }
}
