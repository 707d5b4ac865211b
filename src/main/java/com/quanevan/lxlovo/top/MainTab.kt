/*
 * The bottom-navigation tabs in display order, each with its label and icon; LxlovoApp saves a
 * constant's name and restores it with valueOf.
 */
package com.quanevan.lxlovo.top

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.ui.graphics.vector.ImageVector

enum class MainTab(val label: String, val icon: ImageVector) {
    Home("首页", Icons.Outlined.Home),
    Articles("文章", Icons.Outlined.Article),
    Profile("我的", Icons.Outlined.Person),
}
