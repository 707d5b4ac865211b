/*
 * Draws one chip for a list index from value-label pairs, and passes the chip's value to the
 * callback on each click.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SearchFilterChipItem(
    private val items: List<Pair<String, String>>,
    private val filter: String,
    private val onFilterChange: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The first of the pair is matched against filter and the second is shown; the index must
        // be in range.
        val (filterValue, label) = items[index]
        FilterChip(
            selected = filter == filterValue,
            onClick = { onFilterChange(filterValue) },
            label = { Text(label) }
        )
    }
}
