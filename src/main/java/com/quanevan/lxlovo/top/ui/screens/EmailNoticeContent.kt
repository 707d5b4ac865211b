/*
 * Shows a one-row notice that the user's email is unverified, made of an icon, a message and a
 * "got it" button. The row keeps no state of its own: pressing the button only writes true into
 * the caller's bannerDismissed, so the caller must read that state to hide the notice.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.EmailNoticeContent(bannerDismissed: MutableState<Boolean>) {
    Row(
        modifier =
            Modifier
                
                .padding(14.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {
        // The contentDescription is null because the icon is decorative. The message text carries
        // the meaning and shares the same onTertiaryContainer colour.
        Icon(
            imageVector = Icons.Outlined.Email,
            contentDescription = null,
            tint =
                MaterialTheme
                    .colorScheme
                    .onTertiaryContainer
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = "邮箱尚未验证。部分发帖、评论功能可能受限，请前往网站完成验证。",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onTertiaryContainer,
            style = MaterialTheme.typography.bodySmall
        )
        // This only ever sets the state to true. Nothing in this composable sets it back to false.
        TextButton(onClick = { bannerDismissed.value = true }) {
            Text("我知道了")
        }
    }
}
