/*
 * Adapts a per-user key function to the index-based key lookup that lazy lists use.
 */
package com.quanevan.lxlovo.top.ui.screens

import com.quanevan.lxlovo.top.data.User

internal class SearchUserKey(
    private val key: (User) -> Any,
    private val items: List<User>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
