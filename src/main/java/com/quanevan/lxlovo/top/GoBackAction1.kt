/*
 * Wraps goBack as a no-argument function object that passes the same captured back stack holder,
 * navigation flag and route state on every call.
 */
package com.quanevan.lxlovo.top

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref

internal class GoBackAction1(
    private val backStack: Ref.ObjectRef<SnapshotStateList<Route>>,
    private val backNavigation: MutableState<Boolean>,
    private val route: MutableState<Route>
) : () -> Unit {
    override fun invoke() { goBack(backStack.element, backNavigation, route) }
}
