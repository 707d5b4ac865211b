/*
 * Shows a minute count as zero-padded hours and minutes.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class NotificationSettingsTimeText(
    private val reminderMinutes: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // For example, 485 gives 485 / 60 = 8 and 485 % 60 = 5, shown as 08:05. Values of 1440 or
        // more give hours of 24 and up, so 1500 shows as 25:00.
        Text("%02d:%02d".format(reminderMinutes.intValue / 60, reminderMinutes.intValue % 60))
    }
}
