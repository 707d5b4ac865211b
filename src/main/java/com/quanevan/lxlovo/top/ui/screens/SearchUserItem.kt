/*
 * Draws one user search result by list index as SearchUserCard, and hands the click callback down
 * unchanged.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.quanevan.lxlovo.top.data.User

internal class SearchUserItem(
    private val items: List<User>,
    private val onUserClick: (User) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        SearchUserCard(user = items[index], onUserClick = onUserClick)
    }
}
