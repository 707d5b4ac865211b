package com.quanevan.lxlovo.top

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref

/**
 * Zero-argument back action. The Ref is read when invoked, not at construction, so replacements are seen.
 */
class GoBackRef18(
    private val backStack: Ref.ObjectRef<SnapshotStateList<Route>>,
    private val backNavigationState: MutableState<Boolean>,
    private val routeState: MutableState<Route>,
) : () -> Unit {
    override fun invoke() {
        goBack(backStack.element, backNavigationState, routeState)
    }
}
