/*
 * Draws one board as a tappable card inside a lazy list, looked up by position in the board list
 * captured at construction. The public invoke takes the lazy item scope and an index, ignores the
 * scope, and passes the index to the private composable that builds the card. A tap anywhere on
 * the card sends that board to onBoardClick. Below the header row, the description, latest post
 * and moderator sections each appear only when their data is present, each preceded by its own
 * spacer.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.Board
import com.quanevan.lxlovo.top.ui.BoardPill
import com.quanevan.lxlovo.top.ui.formatCount

internal class BoardItemContent(
    private val items: List<Board>,
    private val onBoardClick: (Board) -> Unit,
) {
    /**
     * Matches the (LazyItemScope, Int) shape of lazy-list item content, so an instance can be
     * handed over as the item content lambda.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        BoardItemContent(index)
    }

    @Composable
    private fun BoardItemContent(index: Int) {
        // Throws if index is outside items, so the list handed to the lazy list must be the same
        // one given here.
        val board = items[index]
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = { onBoardClick(board) }),
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    BoardPill(board.name, board.color)
                    Spacer(Modifier.width(8.dp))
                    Text("${formatCount(board.postCount)} 篇", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
                }
                // A whitespace-only description counts as blank, so neither the text nor its
                // spacer is drawn.
                if (board.description.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(board.description, style = MaterialTheme.typography.bodyMedium)
                }
                // With no latest post the section is skipped; otherwise maxLines = 1 keeps a long
                // title to a single line.
                board.latestPost?.let {
                    Spacer(Modifier.height(10.dp))
                    Text("最新：${it.title}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall, maxLines = 1)
                }
                // An empty moderator list skips both the row and its spacer.
                if (board.moderators.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // id is the item key, so ids must be unique within a board, or LazyRow
                        // throws.
                        items(board.moderators, key = { it.id }) { moderator ->
                            AssistChip(onClick = {}, label = { Text("版主 ${moderator.username}") })
                        }
                    }
                }
            }
        }
    }
}
