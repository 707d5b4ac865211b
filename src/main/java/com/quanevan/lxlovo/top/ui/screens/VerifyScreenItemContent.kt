package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.quanevan.lxlovo.top.data.VerifyApplication

/** The body of one row of the applications list, for items(items.size) { index -> ... }. */
class VerifyScreenItemContent(
    val items: List<VerifyApplication>
) {
    @Composable
    operator fun invoke(itemsScope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val application = items[index]
        ApplicationRow(application)
    }
}
