/*
 * Shows whether the given user's email is verified. A verified user gets a pill-shaped badge with
 * a check icon and text tinted in the primary color. An unverified user gets plain error-colored
 * text with no container.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.User

@Composable
internal fun EmailStatusLabel(profile: User) {
    if (profile.emailVerified) {
        // RoundedCornerShape(50) means a 50 percent corner radius, so the badge ends are fully
        // round whatever its size.
        Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.primaryContainer) {
            Row(
                Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Icon(Icons.Default.Done, null, Modifier.size(12.dp), MaterialTheme.colorScheme.primary)
                Text("已验证", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
            }
        }
    } else {
        // This branch has no Surface or padding, so it takes less space than the verified badge.
        Text("未验证", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
    }
}
