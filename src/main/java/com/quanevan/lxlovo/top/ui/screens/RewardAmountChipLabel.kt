/*
 * Labels one preset amount, adding a check mark when the shared selected amount equals this value.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class RewardAmountChipLabel(
    private val value: Int,
    private val amountState: MutableState<Int>
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading the state here makes the label recompose whenever the selection changes.
        val currentAmount = amountState.value
        Text(
            if (currentAmount == value) "✓ $value" else "$value"
        )
    }
}
