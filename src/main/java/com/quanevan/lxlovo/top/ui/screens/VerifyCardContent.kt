/*
 * Renders a card where the user picks a verification type, writes an explanation and an optional
 * proof link, then submits. The caller owns every piece of form state, and this composable only
 * reads and writes those holders. Pressing submit sets submitting to true, clears message and
 * launches submitVerify in the caller's scope. While submitting is true the button is disabled and
 * shows a spinner, and any non-null message appears above the button.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quanevan.lxlovo.top.data.ApiClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch


// 申请认证卡片：提交个人认证或赞助商认证申请
@Composable
internal fun ColumnScope.VerifyCardContent(
    scope: CoroutineScope,
    api: ApiClient,
    type: MutableState<String>,
    reason: MutableState<String>,
    proof: MutableState<String>,
    message: MutableState<String?>,
    submitting: MutableState<Boolean>,
    key: MutableIntState
) {
    Column(Modifier.padding(18.dp)) {
        Text("提交认证申请", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each chip writes its own fixed string into type and is selected only when type
            // matches it, so an initial value other than "user" or "sponsor" leaves both chips
            // unselected.
            FilterChip(
                selected = type.value == "user",
                onClick = { type.value = "user" },
                label = { Text("个人实名认证") }
            )
            FilterChip(
                selected = type.value == "sponsor",
                onClick = { type.value = "sponsor" },
                label = { Text("赞助商认证") }
            )
        }
        Spacer(Modifier.height(10.dp))
        // take(1000) truncates rather than rejects, so pasting 1200 characters keeps the first
        // 1000.
        OutlinedTextField(
            value = reason.value,
            onValueChange = { reason.value = it.take(1000) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("申请说明") },
            maxLines = 6,
            minLines = 3
        )
        Spacer(Modifier.height(8.dp))
        // The same truncation applies here, capped at 500 characters.
        OutlinedTextField(
            value = proof.value,
            onValueChange = { proof.value = it.take(500) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("凭证链接（可选）") },
            singleLine = true
        )
        // The spacer and text are only emitted while message is non-null, so clearing it on submit
        // removes both.
        message.value?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(12.dp))
        // 提交中时忽略重复点击
        val onSubmit = remember(scope, api) {
            {
                // The button is disabled while submitting is true, and this guard also ignores a
                // second click that arrives before it recomposes.
                if (!submitting.value) {
                    submitting.value = true
                    message.value = null
                    scope.launch {
                        // submitVerify gets the state holders themselves rather than their values,
                        // so it can write back to message, key and submitting.
                        submitVerify(api, type, reason, proof, message, key, submitting)
                    }
                }
            }
        }
        Button(
            onClick = onSubmit,
            modifier = Modifier.fillMaxWidth(),
            enabled = !submitting.value
        ) {
            // The spinner and label both read submitting, so they revert once it turns false.
            if (submitting.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(6.dp))
            }
            Text(if (submitting.value) "提交中" else "提交申请")
        }
    }
}
