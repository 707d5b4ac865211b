/*
 * Renders a filter panel with two rows. The first is a horizontally scrolling row of board chips,
 * led by an all-boards chip. The second is a fixed row of sort chips built from sortOptions. State
 * is hoisted: the current choice arrives as selectedBoardId and sort. Every chip click reports its
 * new value through onBoardChange or onSortChange, then calls onFiltersOpenChange(false) to close
 * the panel.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quanevan.lxlovo.top.data.Board

@Composable
internal fun PostsScreenSectionsContent(
    boards: List<Board>,
    selectedBoardId: Int,
    sort: String,
    onBoardChange: (Int) -> Unit,
    onSortChange: (String) -> Unit,
    sortOptions: List<Pair<String, String>>,
    filtersOpen: Boolean,
    onFiltersOpenChange: (Boolean) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only this header gets top padding; the sort header below relies on the chip row's 6 dp
        // vertical content padding for its spacing.
        Text(
            text = "板块分类",
            modifier = Modifier.padding(start = 16.dp, top = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // This unkeyed item is emitted before the keyed board items, so it always stays
            // leftmost.
            item {
                // Board id 0 stands for "all boards"
                FilterChip(
                    selected = selectedBoardId == 0,
                    onClick = {
                        onBoardChange(0)
                        onFiltersOpenChange(false)
                    },
                    label = { Text("全部帖子") },
                )
            }
            // Keys are board ids, which must be unique within boards, because LazyRow throws on a
            // repeated key. The click lambda is remembered per board and callbacks, so it is reused
            // across recompositions.
            items(boards, key = { it.id }) { board ->
                val click = remember(board, onBoardChange, onFiltersOpenChange) {
                    {
                        // The board change is reported before the close request, so the parent
                        // gets the new board and then the request to close.
                        onBoardChange(board.id)
                        onFiltersOpenChange(false)
                    }
                }
                FilterChip(
                    selected = selectedBoardId == board.id,
                    onClick = click,
                    label = {
                        Text(
                            text = board.name,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                )
            }
        }
        Text(
            text = "排序方式",
            modifier = Modifier.padding(start = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        // This is a plain Row, not a lazy one, so it does not scroll. Every sort option is
        // composed at once and all of them must fit the width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each pair is (sort value, label). For example, with sort = "hot" and options ("new",
            // a) and ("hot", b), only the second chip is selected, and clicking the first passes
            // "new" to onSortChange.
            sortOptions.forEach { (nextSort, label) ->
                FilterChip(
                    selected = sort == nextSort,
                    onClick = remember(nextSort, onSortChange, onFiltersOpenChange) {
                        {
                            // The sort change is reported before the panel is closed, matching the
                            // order used by the board chips.
                            onSortChange(nextSort)
                            onFiltersOpenChange(false)
                        }
                    },
                    label = {
                        Text(
                            text = label,
                            fontSize = 13.sp,
                            letterSpacing = 0.sp,
                            maxLines = 1,
                        )
                    },
                )
            }
        }
    }
}
