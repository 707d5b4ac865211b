package com.quanevan.lxlovo.top.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient
import kotlinx.coroutines.CoroutineScope

class ProfileEditScreenExternalLambda0(
  private val `$state1`: CoroutineScope,
  private val `$error`: MutableState<*>,
  private val `$status`: MutableState<*>,
  private val `$client`: ApiClient,
  private val `$onUpdate`: Function1<Any?, Any?>,
  private val `$uploading`: MutableState<*>,
) : Function1<Any?, Any?> {
  /**
   * Casting the argument to Uri means a null or non-Uri value throws here instead of ever reaching
   * handleUri.
   */
  public override fun invoke(p1: Any?): Any? = handleUri(`$state1`, `$error`,
      `$status`, `$client`, `$onUpdate`, `$uploading`, p1 as Uri)
}
