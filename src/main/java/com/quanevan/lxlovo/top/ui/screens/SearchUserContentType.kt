/*
 * Turns a per-user content-type function into an index-based one by reading items at that index
 * first.
 */
package com.quanevan.lxlovo.top.ui.screens

import com.quanevan.lxlovo.top.data.User

internal class SearchUserContentType(
    private val contentType: (User) -> Any?,
    private val items: List<User>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
