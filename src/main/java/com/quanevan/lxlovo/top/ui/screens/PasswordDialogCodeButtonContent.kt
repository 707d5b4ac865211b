/*
 * Supplies the content of the code-request button inside a row, switching on a shared sending
 * flag.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun RowScope.PasswordDialogCodeButtonContent(sendingCode: MutableState<Boolean>) {
    // A 16 dp spinner replaces the label while the flag is true, and the label returns when the
    // sender clears the flag.
    if (sendingCode.value) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
    } else {
        Text("获取验证码")
    }
}
