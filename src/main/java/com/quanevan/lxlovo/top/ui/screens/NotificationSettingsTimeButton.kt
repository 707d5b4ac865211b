/*
 * Trailing button of the reminder time row. Tapping it only sets timeDialog to true; showing and
 * closing the dialog is left to code that reads that state.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NotificationSettingsTimeButton(
    private val timeDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = { timeDialog.value = true },
            content = { Text("修改") },
        )
    }
}
