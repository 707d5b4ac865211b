/*
 * Swaps the inside of a button row between a small spinner and a label, depending on a shared
 * saving flag.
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
fun RowScope.PrivacyButtonContent(
    savingPrivacy: MutableState<Boolean>
) {
    // Reading the state's value here subscribes this composable, so flipping the flag recomposes
    // it between spinner and label.
    if (savingPrivacy.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
    } else {
        Text("保存隐私设置")
    }
}
