/*
 * Renders a card with two switches for making the user's following and follower lists public, plus
 * a save button. The switches only write to states owned by the caller, and the button starts a
 * PrivacySaveAction in the caller's coroutine scope with all of those states. The savingPrivacy
 * flag is shared between this card and the action: the card sets it and uses it to block repeat
 * clicks and change the button label, while the action receives it.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.ui.SectionHeader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every state here comes from the caller, so the switches and the save action read and write the
 * same objects the rest of the screen holds.
 */
class AccountPrivacyCardItem(
    private val showFollowing: MutableState<Boolean>,
    private val showFollowers: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val onUserUpdated: (User) -> Unit,
    private val savingPrivacy: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val profile: MutableState<User>,
    private val showBadge: MutableState<Boolean>,
    private val notifyComment: MutableState<Boolean>,
    private val notifyMention: MutableState<Boolean>,
    private val notifyMessage: MutableState<Boolean>,
    private val notifySystem: MutableState<Boolean>,
    private val notifyEmail: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
        SectionHeader("隐私与关注")
        // Toggling a switch changes only the local state; nothing is sent until the save button
        // runs.
        PreferenceSwitch("公开我的关注列表", showFollowing.value) { showFollowing.value = it }
        PreferenceSwitch("公开我的粉丝列表", showFollowers.value) { showFollowers.value = it }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            Button(onClick = {
                if (!savingPrivacy.value) {
                    savingPrivacy.value = true
                    // The save runs in the caller's scope, so it stops only when that scope is
                    // cancelled, not when this item leaves the list.
                    scope.launch {
                        // This code never sets savingPrivacy back to false; the flag is passed to
                        // PrivacySaveAction together with the badge and notification states.
                        PrivacySaveAction(
                            api,
                            snackbar,
                            profile,
                            showBadge,
                            notifyComment,
                            notifyMention,
                            notifyMessage,
                            notifySystem,
                            notifyEmail,
                            showFollowing,
                            showFollowers,
                            onUserUpdated,
                            savingPrivacy
                        ).save()
                    }
                }
            }, enabled = !savingPrivacy.value) {
                Text(if (savingPrivacy.value) "保存中..." else "保存隐私")
            }
        }
    }
    }
}

}
