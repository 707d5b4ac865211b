/*
 * Fills a row with either a spinner or a label, depending on a saving flag that the caller sets
 * and clears. The composable variant replaces the label with a small spinner. The lambda-returning
 * variant keeps the label, puts a spinner before it and changes its text while saving.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.padding

@Composable
internal fun RowScope.SaveButtonContent(
    savingPreferences: MutableState<Boolean>
) {
    // Reading value here makes the row recompose whenever the flag flips.
    if (savingPreferences.value) {
        CircularProgressIndicator(
            Modifier.size(16.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
    } else {
        Text("保存通知偏好")
    }
}

/** Save button content; shows a progress indicator while saving. */
internal fun SaveButtonContent(
    saving: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    if (saving.value) {
        CircularProgressIndicator(
            modifier = Modifier.padding(end = 8.dp),
            strokeWidth = 2.dp,
        )
    }
    Text(if (saving.value) "保存中…" else "保存设置")
}
