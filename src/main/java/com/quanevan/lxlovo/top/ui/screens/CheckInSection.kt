/*
 * Draws the daily check-in card: a title, a status line, and either a badge or a check-in button,
 * chosen by me.checkedInToday. The three MutableState holders come from the caller and are also
 * handed to performCheckin along with api and the two callbacks. Each recomposition reads them to
 * set the button's enabled state and label and the result text. The profile's coins and exp
 * follow, plus a reward line for an active VIP with a multiplier above 1.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.MeData
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.ui.vipNameColor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own: progress, error and message live in caller-supplied MutableState
 * holders, so their values outlast this object whenever the caller passes the same holders again.
 */
internal class CheckInSection(
    private val profile: User,
    private val me: MeData,
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val onUserUpdated: (User) -> Unit,
    private val onRefreshMe: () -> Unit,
    private val checkingIn: MutableState<Boolean>,
    private val checkinError: MutableState<String?>,
    private val checkinMessage: MutableState<String?>,
) {
    /**
     * As a ColumnScope extension, this can only be called from inside a Column's content block.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives this column the width left over after the spacer and the badge
                // or button, which pushes those to the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text("每日签到", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text(
                        if (me.checkedInToday) "今天已签到 · 连续 ${profile.checkinStreak} 天" else "连续签到可获得经验与金币",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.width(12.dp))
                // This depends only on me.checkedInToday, not on checkinMessage, so the button
                // stays until a MeData with checkedInToday true is passed in.
                if (me.checkedInToday) {
                    Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.primaryContainer) {
                        Text("今日已签到", color = MaterialTheme.colorScheme.onPrimaryContainer, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), style = MaterialTheme.typography.labelMedium)
                    }
                } else {
                    Button(
                        onClick = {
                            // Ignore taps while a check-in request is still running
                            if (checkingIn.value) return@Button
                            checkingIn.value = true
                            checkinError.value = null
                            checkinMessage.value = null
                            // A refusal (already checked in today) arrives as an error; performCheckin
                            // clears checkingIn whatever the outcome, so the button comes back.
                            scope.launch {
                                performCheckin(api, onUserUpdated, onRefreshMe, checkinMessage, checkinError, checkingIn)
                            }
                        },
                        enabled = !checkingIn.value,
                    ) { Text(if (checkingIn.value) "签到中…" else "签到") }
                }
            }
            // The error wins when both are set: error "x" with message "y" shows "x" in the error
            // color. The !! cannot fail, because reaching it with a null error means this
            // condition saw a non-null message.
            if (checkinMessage.value != null || checkinError.value != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    checkinError.value ?: checkinMessage.value!!,
                    color = if (checkinError.value != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(10.dp))
            Text("金币 ${profile.coins} · 经验 ${profile.exp}", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
            // Both checks are needed: an active VIP with multiplier 1 shows no reward line.
            if (profile.vipActive && profile.vipMultiplier > 1) {
                Spacer(Modifier.height(4.dp))
                // vipNameColor may yield null, and then the line falls back to the theme's primary
                // color.
                Text(
                    "会员签到奖励 ${profile.vipMultiplier} 倍",
                    color = vipNameColor(profile) ?: MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
