/*
 * Turns a per-level content-type function into a lookup by list index over items.
 */
package com.quanevan.lxlovo.top.ui.screens

import com.quanevan.lxlovo.top.data.LevelInfo

@Suppress("ktlint", "detekt")
class LevelsScreenItemType(
    private val contentType: (LevelInfo) -> Any?,
    private val items: List<LevelInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let(contentType)
}
