/*
 * Draws the bio save button's label. It shows a small onPrimary spinner while bioBusy is true, and
 * the save text otherwise.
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

/**
 * The RowScope receiver matches a Button's content lambda. Reading bioBusy.value makes the label
 * recompose when the flag changes.
 */
@Composable
internal fun RowScope.SaveBioButtonLabel(bioBusy: MutableState<Boolean>) { if (bioBusy.value) CircularProgressIndicator(modifier = Modifier.size(16.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp) else Text("保存简介") }
