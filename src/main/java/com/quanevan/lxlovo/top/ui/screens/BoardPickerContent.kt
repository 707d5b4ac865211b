/*
 * Shows a heading and a horizontal row of chips, one per board, or a 20 dp spinner while
 * loadingBoards is true. The caller owns all three state holders. This composable only reads
 * loadingBoards and boards, and writes boardId when a chip is tapped. Because every chip compares
 * its own id with that single value, at most one chip appears selected.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.Board

@Composable
internal fun ColumnScope.BoardPickerContent(
    loadingBoards: MutableState<Boolean>,
    boards: MutableState<List<Board>>,
    boardId: MutableState<Int>,
) {
    Text("发布到板块", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
    Spacer(modifier = Modifier.height(8.dp))
    if (loadingBoards.value) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
    } else {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying each item by board id keeps a chip tied to its board when the list reorders.
            // LazyRow throws if two boards share an id.
            items(boards.value, key = { it.id }) { board ->
                FilterChip(
                    selected = boardId.value == board.id,
                    onClick = { boardId.value = board.id },
                    label = { Text(board.name) },
                )
            }
        }
    }
}
