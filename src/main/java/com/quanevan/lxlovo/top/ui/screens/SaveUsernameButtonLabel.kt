/*
 * Picks the content of the save button from usernameBusy: a small spinner while the change runs,
 * and the save label otherwise.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.SaveUsernameButtonLabel(usernameBusy: MutableState<Boolean>) {
    if (usernameBusy.value) {
        // Tinting the spinner onPrimary matches the default content color of a filled Material3
        // button, so the spinner stays visible on it.
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
    } else {
        Text("保存用户名")
    }
}
