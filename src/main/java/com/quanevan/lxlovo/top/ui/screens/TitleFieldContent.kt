/*
 * Shows a bold heading, a single-line outlined text field bound to the caller's title state, and a
 * right-aligned character counter below it. Every edit passes through onValueChange, which cuts
 * the input to 120 characters before storing it. The counter reads that same stored state, so it
 * never goes past 120/120.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.TitleFieldContent(title: MutableState<String>) {
    Text("标题", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
    Spacer(modifier = Modifier.height(8.dp))
    // If 130 characters are pasted, take(120) keeps the first 120 and silently drops the last 10.
    // Shorter input is stored unchanged.
    OutlinedTextField(
        value = title.value,
        onValueChange = { title.value = it.take(120) },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("请输入标题") },
        singleLine = true,
        shape = RoundedCornerShape(18.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
            focusedBorderColor = MaterialTheme.colorScheme.primary,
            unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant,
        ),
    )
    Spacer(modifier = Modifier.height(6.dp))
    // length counts UTF-16 chars, the same unit take(120) uses, so the shown count matches the
    // enforced limit.
    Text(
        text = "${title.value.length}/120",
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.outline,
        style = MaterialTheme.typography.labelSmall,
        textAlign = TextAlign.End,
    )
}
