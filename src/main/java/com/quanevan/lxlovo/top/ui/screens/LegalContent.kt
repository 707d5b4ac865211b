/*
 * Lists a legal row and a site-link row for the settings screen, followed by a row that shows only
 * a swipe hint. A tap on the legal row goes to onLegal. A tap on the site row passes
 * BuildConfig.SITE_URL to openUrl along with the current inAppBrowser value. Unlike the other
 * settings items, Content is not a LazyItemScope extension and draws no card of its own, so the
 * caller decides where it sits.
 */
package com.quanevan.lxlovo.top.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.SwipeRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.quanevan.lxlovo.top.BuildConfig
import com.quanevan.lxlovo.top.util.openUrl

internal class LegalContent(private val onLegal: () -> Unit, private val context: Context, private val inAppBrowser: MutableState<Boolean>) {
    @Composable
    fun Content() {
        ListItem(
            headlineContent = { Text("法律信息") },
            supportingContent = { Text("条款与隐私政策") },
            leadingContent = { Icon(Icons.Outlined.Shield, contentDescription = null) },
            trailingContent = { Icon(Icons.Outlined.KeyboardArrowRight, contentDescription = null) },
            modifier = Modifier.clickable(onClick = onLegal),
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
        // inAppBrowser.value is read inside the click lambda rather than at composition, so a
        // change to the setting made after this row was drawn still applies on the next tap.
        ListItem(
            headlineContent = { Text("Forum Home") },
            supportingContent = { Text("forum.example") },
            leadingContent = { Icon(Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = null) },
            trailingContent = { Icon(Icons.Outlined.SwipeRight, contentDescription = null) },
            modifier = Modifier.clickable(onClick = {
                openUrl(context, BuildConfig.SITE_URL, inAppBrowser.value)
            }),
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
        // This row has no modifier or click handler, so tapping it does nothing. Its headline and
        // swipe icon only display a hint.
        ListItem(
            headlineContent = { Text("再滑一下") },
            trailingContent = { Icon(Icons.Outlined.SwipeRight, contentDescription = null) },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
    }
}
