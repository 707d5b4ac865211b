/*
 * Picks the content of the reward confirm button: a small spinner while busy, otherwise text
 * naming the currently selected coin amount.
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

class RewardDialogButtonLabel(
    private val busy: Boolean,
    private val amountState: MutableState<Int>
) {
    @Composable
    operator fun RowScope.invoke() {
        // busy is captured at construction, so the caller must build a new instance for the label
        // to switch between spinner and text.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp
            )
        } else {
            // Reads amountState live, so the text follows chip taps.
            Text("打赏 ${amountState.value} 金币")
        }
    }
}
