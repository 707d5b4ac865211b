/*
 * Exposes goBack as a `() -> Unit` whose every call passes the same three captured state
 * references, so repeated calls act on shared state.
 */
package com.quanevan.lxlovo.top

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref

internal class GoBackAction4(
    private val backStack: Ref.ObjectRef<SnapshotStateList<Route>>,
    private val backNavigation: MutableState<Boolean>,
    private val route: MutableState<Route>
) : () -> Unit {
    override fun invoke() { goBack(backStack.element, backNavigation, route) }
}
