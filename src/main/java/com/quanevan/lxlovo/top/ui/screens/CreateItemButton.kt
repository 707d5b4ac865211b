/*
 * Draws a full-width button with a fixed label whose click sets the shared creating state to true
 * for whoever observes it.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

private class CreateItemButton(private val creating: MutableState<Boolean>) {

    @Composable
    fun Content(item: LazyItemScope) {
        Button(
            onClick = { creating.value = true },
            modifier = Modifier.fillMaxWidth(),
            content = { Text("发布商品") },
        )
    }

}
