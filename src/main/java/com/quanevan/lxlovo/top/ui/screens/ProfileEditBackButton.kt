package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class ProfileEditBackButton(
  private val `$onBack`: () -> Unit,
) : Function2<Composer, Int, Unit> {
  public override fun invoke(p1: Composer, p2: Int) {
    // Skip recomposition when nothing changed
    if ((p2 and 3) == 2 && p1.skipping) {
      p1.skipToGroupEnd()
    } else {
      // Both trace calls sit behind isTraceInProgress, so tracing costs nothing when no trace is
      // being recorded.
      if (isTraceInProgress()) {
        traceEventStart(-735912201, p2, -1,
            "com.quanevan.lxlovo.top.ui.screens.ProfileEditScreen.<anonymous>.<anonymous> (ProfileEditScreen.kt:135)")
      }
      // Clicking calls onBack; the icon content is a shared lambda.
      IconButton(`$onBack`, null, false, null, null,
          `ComposableSingletons$ProfileEditScreenKt`.lambda_2, p1, 196608, 30)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
