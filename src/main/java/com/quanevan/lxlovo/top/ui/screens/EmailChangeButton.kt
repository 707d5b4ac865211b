/*
 * Renders a compact text button with an email icon; its only effect is to set the shared emailOpen
 * flag to true, and whatever observes that state decides what opens.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun EmailChangeButton(emailOpen: MutableState<Boolean>) {
    TextButton(
        onClick = { emailOpen.value = true },
    ) {
        // The icon has a null content description, so accessibility services rely on the button's
        // text label.
        Icon(Icons.Outlined.Email, null, Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text("改", style = MaterialTheme.typography.labelMedium)
    }
}
