/*
 * Holds the back stack holder, navigation flag and route state, and calls goBack with exactly
 * those three on each invocation of this callback.
 */
package com.quanevan.lxlovo.top

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref

internal class GoBackAction5(
    private val backStack: Ref.ObjectRef<SnapshotStateList<Route>>,
    private val backNavigation: MutableState<Boolean>,
    private val route: MutableState<Route>
) : () -> Unit {
    override fun invoke() { goBack(backStack.element, backNavigation, route) }
}
