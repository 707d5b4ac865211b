/*
 * Renders the password row's 修改 button, whose only action is setting the caller's passwordOpen
 * flag to true.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun PasswordOpenButton(
    passwordOpen: MutableState<Boolean>,
) {
    // remember without keys keeps the first lambda for the life of this call site.
    TextButton(onClick = remember { { passwordOpen.value = true } }) {
        Text("修改")
    }
}
