/*
 * Draws the background notifications switch from the caller's MutableState. A toggle stores the
 * new value there and then passes it to the callback.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun NotificationsSwitch(onBackgroundNotificationsChanged: (Boolean) -> Unit, backgroundNotifications: MutableState<Boolean>) {
     val checked = backgroundNotifications.value
     Switch(
         checked = checked,
         onCheckedChange = remember(onBackgroundNotificationsChanged) { { enabled: Boolean ->
             backgroundNotifications.value = enabled
             // Because the state is written first, the switch moves on the next recomposition
             // whatever the callback does.
             onBackgroundNotificationsChanged(enabled)
         } },
     )
}
