/*
 * Shows a card with two tappable rows, one that checks for updates and one that opens the log.
 * Both the update row's trailing slot and its clickability follow the checking flag fixed at
 * construction. The caller must rebuild the item with a new value to switch between the spinner
 * and the arrow. Each tap is forwarded unchanged to the caller's lambda.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class CheckUpdateItem(
    private val checking: Boolean,
    private val onCheckUpdate: ()->Unit,
    private val onOpenLog: ()->Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingsCard {
            // The clickable modifier below is disabled while checking is true, so onCheckUpdate
            // cannot be called again from this row until the caller passes false.
            ListItem(
                headlineContent = { Text("检查更新") },
                supportingContent = { Text("从 GitHub Release 获取最新版本") },
                leadingContent = { Icon(Icons.Outlined.Language, contentDescription = null) },
                trailingContent = {
                    if (checking) {
                        // While checking, a 20 dp spinner with a 2 dp stroke replaces the arrow,
                        // so progress shows in the same trailing slot.
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    } else {
                        Icon(Icons.Outlined.KeyboardArrowRight, contentDescription = null)
                    }
                },
                modifier = Modifier.clickable(enabled = !checking, onClick = onCheckUpdate),
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            )
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
            // The log row has no disabled state, so it calls onOpenLog on every tap, even while an
            // update check is running.
            ListItem(
                headlineContent = { Text("日志") },
                supportingContent = { Text("运行、错误和调试日志") },
                leadingContent = { Icon(Icons.Outlined.BugReport, contentDescription = null) },
                trailingContent = { Icon(Icons.Outlined.KeyboardArrowRight, contentDescription = null) },
                modifier = Modifier.clickable(onClick = onOpenLog),
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            )
        }
    }
}
