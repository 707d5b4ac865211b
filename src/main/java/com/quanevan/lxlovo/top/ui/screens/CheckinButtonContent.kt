/*
 * Draws the inside of a check-in button in a Row: a small spinner while the shared checkingIn flag
 * is true, otherwise a text label.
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
internal fun RowScope.CheckinButtonContent(checkingIn: MutableState<Boolean>) {
    // Reading checkingIn.value here makes Compose redraw this content when performCheckin sets the
    // flag back to false.
    if (checkingIn.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
    } else {
        Text("签到")
    }
}
