/*
 * Draws the verify form as one lazy-list item inside a Card with 22dp rounded corners and the
 * theme's surfaceContainerLow colour. The states are MutableState holders passed by reference, so
 * any writes VerifyCardContent makes are seen by whoever created them.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.quanevan.lxlovo.top.data.ApiClient

import kotlinx.coroutines.CoroutineScope

/**
 * Item body for a lazy list that draws one rounded card. It only holds the screen's states and
 * passes them all, in this order, to VerifyCardContent.
 */
internal class VerifyScreenCardItem(
    val scope: CoroutineScope,
    val api: ApiClient,
    val typeState: MutableState<String>,
    val reasonState: MutableState<String>,
    val proofState: MutableState<String>,
    val messageState: MutableState<String?>,
    val submittingState: MutableState<Boolean>,
    val keyState: MutableIntState
) {
    /**
     * The LazyItemScope parameter is accepted but not used in the body.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Card(
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerLow
            )
        ) {
            // Arguments are positional, and three of them are MutableState<String>, so swapping
            // those would still compile but feed the wrong fields.
            VerifyCardContent(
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
    }
}
