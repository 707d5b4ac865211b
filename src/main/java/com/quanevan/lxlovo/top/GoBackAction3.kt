/*
 * Adapts goBack to a no-argument callback; each invocation forwards the captured back stack
 * holder, back-navigation flag and route state unchanged.
 */
package com.quanevan.lxlovo.top

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref

internal class GoBackAction3(
    private val backStack: Ref.ObjectRef<SnapshotStateList<Route>>,
    private val backNavigation: MutableState<Boolean>,
    private val route: MutableState<Route>
) : () -> Unit {
    override fun invoke() { goBack(backStack.element, backNavigation, route) }
}
