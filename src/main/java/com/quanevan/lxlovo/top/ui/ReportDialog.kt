/*
 * Shows a modal report form for a user or a post, sends it through ApiClient, then shows the AI
 * pre-review outcome and, when allowed, offers an appeal for manual review. ReportDialog keeps all
 * of its state in remembered MutableState holders and passes them to the private submit and appeal
 * functions. Those functions launch coroutines on the composition's scope and write results back
 * into the holders, and the dialog recomposes from them. The dialog has two phases: a null outcome
 * shows the form, and a non-null outcome shows the result panel and swaps the buttons.
 */
package com.quanevan.lxlovo.top.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.ReportOutcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ReportDialog(
    api: ApiClient,
    type: String,
    targetId: Int,
    targetName: String,
    onDismiss: () -> Unit,
) {
    // The scope is tied to this composition, so requests still running when the dialog leaves the
    // screen are cancelled with it.
    val scope = rememberCoroutineScope()
    val reason = remember { mutableStateOf("") }
    val contact = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Null means nothing has been submitted yet; the first successful submit fills it and switches
    // the dialog to its result phase for good.
    val outcome = remember { mutableStateOf<ReportOutcome?>(null) }
    // This is kept apart from busy so that an appeal in flight only disables the appeal and Done
    // buttons, not the form controls.
    val appealBusy = remember { mutableStateOf(false) }
    // Once this holds the server's reply, the appeal prompt hides, so the dialog offers at most
    // one successful appeal.
    val appealMessage = remember { mutableStateOf<String?>(null) }
    // Any type other than "user" gets the post title.
    val title = if (type == "user") "举报用户" else "举报帖子"

    AlertDialog(
        onDismissRequest = { if (!busy.value && !appealBusy.value) onDismiss() },
        title = { Text(title) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    text = "举报对象：${targetName}",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(modifier = Modifier.height(10.dp))
                val currentOutcome = outcome.value
                if (currentOutcome == null) {
                    OutlinedTextField(
                        value = reason.value,
                        onValueChange = { reason.value = it.take(500) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("举报原因") },
                        placeholder = { Text("说明你看到的问题，越具体越容易审核") },
                        maxLines = 6,
                        minLines = 3,
                        shape = RoundedCornerShape(16.dp),
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    OutlinedTextField(
                        value = contact.value,
                        onValueChange = { contact.value = it.take(120) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("联系方式（选填）") },
                        placeholder = { Text("QQ / 邮箱，方便管理员复核时联系你") },
                        singleLine = true,
                        shape = RoundedCornerShape(16.dp),
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "提交后会先进行 AI 初审，结果仅供参考，最终以管理员处理为准。",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.outline,
                    )
                } else {
                    // This flag alone picks the panel's container and text colours, even for
                    // outcomes that were never AI-checked.
                    val aiPassed = currentOutcome.aiPassed
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        color = if (aiPassed) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.errorContainer,
                    ) {
                        Column(modifier = Modifier.padding(14.dp)) {
                            Text(
                                text = when {
                                    // This branch is tested first, so an unchecked outcome shows
                                    // the plain "submitted" title whatever aiPassed holds.
                                    !currentOutcome.aiChecked -> "举报已提交"
                                    aiPassed -> "AI 初审已通过"
                                    else -> "AI 初审未通过"
                                },
                                style = MaterialTheme.typography.titleSmall,
                                color = if (aiPassed) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onErrorContainer,
                                fontWeight = FontWeight.Bold,
                            )
                            // A blank message is skipped together with its spacer, so no empty gap
                            // is left.
                            if (currentOutcome.message.isNotBlank()) {
                                Spacer(modifier = Modifier.height(4.dp))
                                Text(
                                    text = currentOutcome.message,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = if (aiPassed) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onErrorContainer,
                                )
                            }
                            // Detail follows the same blank-skip rule as message.
                            if (currentOutcome.detail.isNotBlank()) {
                                Spacer(modifier = Modifier.height(4.dp))
                                Text(
                                    text = currentOutcome.detail,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = if (aiPassed) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onErrorContainer,
                                )
                            }
                        }
                    }
                    // An appeal needs three things: a failed AI check, server permission through
                    // canAppeal, and no appeal reply received yet.
                    if (!aiPassed && currentOutcome.canAppeal && appealMessage.value == null) {
                        Spacer(modifier = Modifier.height(10.dp))
                        Text(
                            text = "如对结果有异议，可申请人工审核。",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(modifier = Modifier.height(6.dp))
                        TextButton(
                            onClick = { appeal(scope, appealBusy, error, api, type, targetId, reason, contact, outcome, appealMessage) },
                            enabled = !appealBusy.value,
                        ) {
                            if (appealBusy.value) {
                                CircularProgressIndicator(modifier = Modifier.height(16.dp), strokeWidth = 2.dp)
                            } else {
                                Text("申请人工审核")
                            }
                        }
                    }
                    // The server's reply to the appeal replaces the appeal prompt at this spot.
                    appealMessage.value?.let {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = it,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
                // Errors from either phase show here, below the form or below the result panel.
                error.value?.let {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            if (outcome.value == null) {
                // Submit stays available until an outcome arrives; after a failure it can be
                // pressed again with the same input.
                Button(
                    onClick = { submit(scope, busy, reason, error, api, type, targetId, contact, outcome) },
                    enabled = !busy.value,
                ) {
                    if (busy.value) {
                        CircularProgressIndicator(modifier = Modifier.height(16.dp).padding(end = 4.dp), strokeWidth = 2.dp)
                    } else {
                        Text("提交举报")
                    }
                }
            } else {
                // Done is held disabled while an appeal runs, matching the dismiss guard above.
                Button(onClick = onDismiss, enabled = !appealBusy.value) { Text("完成") }
            }
        },
        dismissButton = {
            if (outcome.value == null) {
                // Cancel exists only in the form phase; after an outcome, Done is the only way
                // out.
                TextButton(onClick = onDismiss, enabled = !busy.value) { Text("取消") }
            }
        },
    )
}

private fun submit(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    reason: MutableState<String>,
    error: MutableState<String?>,
    api: ApiClient,
    type: String,
    targetId: Int,
    contact: MutableState<String>,
    outcome: MutableState<ReportOutcome?>,
) {
    // This guard ignores repeated taps while a submit is already running.
    if (busy.value) return
    // Validation is local and uses the trimmed length: "  ab  " trims to 2 characters, so the
    // error is shown and no request is made.
    if (reason.value.trim().length < 4) {
        error.value = "请填写至少 4 个字的举报原因。"
        return
    }
    busy.value = true
    // A stale error from an earlier try is cleared before the new attempt.
    error.value = null
    scope.launch {
        try {
            // Reason and contact are sent trimmed. If reportCreate throws, outcome stays null and
            // the form remains for a retry.
            outcome.value = api.reportCreate(type, targetId, reason.value.trim(), contact.value.trim())
        } catch (e: Exception) {
            // The exception's own message is shown when it has one; otherwise a fixed fallback
            // text is used.
            error.value = e.message ?: "举报提交失败，请稍后再试。"
        } finally {
            // This runs on success and on failure, so the button always comes back out of its
            // spinner state.
            busy.value = false
        }
    }
}

private fun appeal(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    api: ApiClient,
    type: String,
    targetId: Int,
    reason: MutableState<String>,
    contact: MutableState<String>,
    outcome: MutableState<ReportOutcome?>,
    appealMessage: MutableState<String?>,
) {
    // This guard uses appealBusy, the holder passed in here as busy.
    if (busy.value) return
    busy.value = true
    error.value = null
    scope.launch {
        try {
            // A returned string hides the appeal button and is shown as the reply. On failure it
            // stays null, so the button remains for another try.
            appealMessage.value = api.reportAppeal(
                type,
                targetId,
                reason.value.trim().ifBlank { "对 AI 初审结果有异议，申请人工复核。" },
                contact.value.trim(),
                outcome.value?.reportId ?: 0,
            )
        } catch (e: Exception) {
            // Failure leaves outcome unchanged and only fills the shared error line.
            error.value = e.message ?: "申请人工审核失败。"
        } finally {
            busy.value = false
        }
    }
}
