package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.SearchResult

// Horizontal row of the boards found by a search.
@Composable
internal fun LazyItemScope.SearchBoardRowContent(
    result: SearchResult,
    onBoardClick: (Int) -> Unit,
) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Boards are keyed by id, so item state follows a board when the list reorders; a repeated
        // id in one row makes Compose throw.
        val boards = result.boards
        val content = BoardItemContent(boards) { onBoardClick(it.id) }
        items(
            count = boards.size,
            key = { index: Int -> boards[index].id },
            // A row gives its items no width bound, so each card takes most of the row's width; the
            // card's own moderator row cannot measure without one.
            itemContent = { index -> Box(Modifier.fillParentMaxWidth(0.85f)) { content(this@items, index) } },
        )
    }
}
