/*
 * Binds one related post to a no-argument click callback that forwards that post's id to
 * onPostClick.
 */
package com.quanevan.lxlovo.top.ui.screens

import com.quanevan.lxlovo.top.data.Post

internal class RelatedPostClick(
    private val onPostClick: (Int) -> Unit,
    private val related: Post,
) : () -> Unit {
    override fun invoke() {
        onPostClick(related.id)
    }
}
