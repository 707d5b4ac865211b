/*
 * Labels the change-password button: while the shared busy flag is true it shows a small spinner
 * tinted onPrimary, otherwise a fixed text label.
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
internal fun RowScope.ChangePasswordButtonLabel(
    passwordBusy: MutableState<Boolean>,
) {
    // Reading the state's value here makes the label recompose whenever the flag flips.
    if (passwordBusy.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp,
        )
    } else {
        Text("更新密码")
    }
}
