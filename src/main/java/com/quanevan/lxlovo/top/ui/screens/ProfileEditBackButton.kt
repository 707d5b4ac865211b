/*
 * Holds the back callback so the editor can draw its back arrow by calling this object like a
 * composable function.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** The profile editor's top-bar back button: clicking calls onBack. */
internal class ProfileEditBackButton(
  private val onBack: () -> Unit,
) {
  @Composable
  operator fun invoke() {
    // The second argument is the icon's content description, which accessibility services
    // announce.
    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "返回") }
  }
}
