/*
 * Bundles goBack's three inputs so back navigation can be passed around as a plain () -> Unit.
 */
package com.quanevan.lxlovo.top

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref

class GoBackRef28(
    private val backStack: Ref.ObjectRef<SnapshotStateList<Route>>,
    private val backNavigationState: MutableState<Boolean>,
    private val routeState: MutableState<Route>,
) : () -> Unit {
    override fun invoke() {
        // Both state holders are the same instances on every call; only the list behind the Ref
        // can change between calls.
        goBack(backStack.element, backNavigationState, routeState)
    }
}
