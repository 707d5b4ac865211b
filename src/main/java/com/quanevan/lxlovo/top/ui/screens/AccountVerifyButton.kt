/*
 * Shows a text button for requesting verification, which passes its click straight to the caller's
 * onOpenVerify callback.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

class AccountVerifyButton(
    private val onOpenVerify: () -> Unit,
) {
    @Composable
    fun Content() {
        TextButton(onClick = onOpenVerify) { Text("申请认证") }
    }
}
