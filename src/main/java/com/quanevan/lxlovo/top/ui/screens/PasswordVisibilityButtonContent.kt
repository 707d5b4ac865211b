/*
 * Labels a password show/hide toggle from a shared visibility flag, and the text follows the
 * flag's current value on each recomposition.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.PasswordVisibilityButtonContent(show: MutableState<Boolean>) {
    Text(if (show.value) "隐藏密码" else "显示密码")
}
