package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp

import com.quanevan.lxlovo.top.data.ApiClient

import kotlinx.coroutines.CoroutineScope

/**
 * Item body for a lazy list that draws one rounded card. It only holds the screen's states and
 * passes them all, in this order, to VerifyScreenCardContent.
 */
internal class VerifyScreenCardItem(
    val scope: CoroutineScope,
    val api: ApiClient,
    val typeState: MutableState<String>,
    val reasonState: MutableState<String>,
    val proofState: MutableState<String>,
    val messageState: MutableState<String>,
    val submittingState: MutableState<Boolean>,
    val keyState: MutableIntState
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        // Skip only when nothing changed and the composer allows skipping
        if (!((changed and 17) == 16 && composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    295647817,
                    changed,
                    -1,
                    "com.quanevan.lxlovo.top.ui.screens.VerifyScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (VerifyScreen.kt:195)"
                )
            }
            Card(
                shape = RoundedCornerShape(22.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerLow
                )
            ) {
                VerifyScreenCardContent(
                    scope,
                    api,
                    typeState,
                    reasonState,
                    proofState,
                    messageState,
                    submittingState,
                    keyState
                )
            }
            // Closes the trace section opened above, so a start and its end always come in pairs.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so the card from the last composition is kept and its content is
            // not run again.
            composer.skipToGroupEnd()
        }
    }
}
