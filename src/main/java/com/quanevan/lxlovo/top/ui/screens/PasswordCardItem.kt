package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quanevan.lxlovo.top.data.ApiClient

import kotlinx.coroutines.CoroutineScope

/**
 * Adds the password form as one lazy-list item. All state is owned by the caller, so typed values
 * and busy flags survive this item leaving composition.
 */
fun LazyListScope.passwordCardItem(
    oldPasswordState: MutableState<String>,
    newPasswordState: MutableState<String>,
    confirmPasswordState: MutableState<String>,
    scope: CoroutineScope,
    api: ApiClient,
    passwordCodeState: MutableState<String>,
    passwordCodeBusyState: MutableState<Boolean>,
    passwordMessageState: MutableState<String>,
    passwordErrorState: MutableState<String>,
    passwordBusyState: MutableState<Boolean>
) {
    item {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
        ) {
            // Arguments are positional and several share the type MutableState<String>, so a
            // swapped order still compiles but wires the wrong fields.
            passwordCardContent(
                oldPasswordState,
                newPasswordState,
                confirmPasswordState,
                scope,
                api,
                passwordCodeState,
                passwordCodeBusyState,
                passwordMessageState,
                passwordErrorState,
                passwordBusyState
            )
        }
    }
}
