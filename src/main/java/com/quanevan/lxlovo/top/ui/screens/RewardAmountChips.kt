/*
 * Lays out fixed reward presets as tonal buttons; a tap writes that preset into the shared amount
 * state, which each nested label reads back to show the check.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class RewardAmountChips(
    private val busy: Boolean,
    private val amountState: MutableState<Int>
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // All presets are disabled while busy, so the amount can't change during a request.
        listOf(1, 5, 10, 20, 50).forEach { value ->
            FilledTonalButton(
                onClick = { amountState.value = value },
                enabled = !busy
            ) {
                with(RewardAmountChipLabel(value, amountState)) { invoke() }
            }
        }
    }
}
