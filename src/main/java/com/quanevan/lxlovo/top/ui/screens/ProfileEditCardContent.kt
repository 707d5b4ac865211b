/*
 * Renders the profile bio editor as one card inside a lazy list, with a text field, optional
 * status lines and a save button. All state lives in MutableState holders passed in by the caller,
 * so the card reads and writes the same bio, busy flag and messages the caller sees, and
 * recomposes when they change. Pressing save sets the busy flag, clears both messages, then
 * launches saveProfileBio on the supplied scope with the API client, profile state and update
 * callback.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.User

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps the caller's state holders and collaborators so that invoke can be called like a
 * composable function; the class creates no state of its own, so the caller decides how long each
 * value lives.
 */
private class ProfileEditCardContent(
    private val bio: MutableState<String>,
    private val bioMessage: MutableState<String?>,
    private val bioError: MutableState<String?>,
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val onUserUpdated: (User) -> Unit,
    private val bioBusy: MutableState<Boolean>,
    private val profile: MutableState<User>,
) {
    /**
     * Reading bio, bioMessage, bioError and bioBusy here means a change to any of them recomposes
     * the card.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Runs the card with the list item's scope as receiver, so item-scoped modifiers would be
        // available inside.
        with(item) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors =
                    CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                    ),
            ) {
                Column(
                    modifier = Modifier.padding(18.dp),
                ) {
                    Text(
                        "个人简介",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Spacer(Modifier.height(8.dp))
                    // The field shows bio.value and stores only the trimmed text, so pasting 600
                    // characters keeps just the first 500; the box grows from 4 to 8 visible
                    // lines, then scrolls.
                    OutlinedTextField(
                        value = bio.value,
                        // Bio is capped at 500 characters
                        onValueChange = { bio.value = it.take(500) },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("个人简介") },
                        maxLines = 8,
                        minLines = 4,
                        shape = RoundedCornerShape(16.dp),
                    )
                    // Each message is checked separately, so a success line and an error line can
                    // both show if both are set.
                    bioMessage.value?.let { message ->
                        Spacer(Modifier.height(6.dp))
                        Text(
                            message,
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    bioError.value?.let { message ->
                        Spacer(Modifier.height(6.dp))
                        Text(
                            message,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Two guards stop overlapping saves: enabled is false while busy, and the
                        // early return in onClick also drops a second click that lands before
                        // recomposition disables the button. Both messages are cleared before the
                        // launch, so an old result does not stay on screen during a new save.
                        Button(
                            onClick = {
                                if (bioBusy.value) return@Button
                                bioBusy.value = true
                                bioMessage.value = null
                                bioError.value = null
                                scope.launch {
                                    // Nothing in this class resets bioBusy; saveProfileBio is
                                    // given it with both message states and clears it when done.
                                    saveProfileBio(
                                        api = api,
                                        bio = bio,
                                        profile = profile,
                                        onUserUpdated = onUserUpdated,
                                        bioMessage = bioMessage,
                                        bioError = bioError,
                                        bioBusy = bioBusy,
                                    )
                                }
                            },
                            enabled = !bioBusy.value,
                        ) {
                            // The label is given the busy holder itself, not its current value.
                            SaveBioButtonLabel(bioBusy)
                        }
                    }
                }
            }
        }
    }
}
