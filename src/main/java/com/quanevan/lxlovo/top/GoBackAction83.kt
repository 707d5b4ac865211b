/*
 * Wraps goBack as a no-argument function object that captures the back stack holder, the
 * back-navigation flag and the route state.
 */
package com.quanevan.lxlovo.top

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref

internal class GoBackAction83(
        private val backStack: Ref.ObjectRef<SnapshotStateList<Route>>,
        private val backNavigation: MutableState<Boolean>,
        private val route: MutableState<Route>
) : () -> Unit {

    override fun invoke() {
        // The holder is unwrapped on each call, so the list it holds at that moment is used.
        goBack(backStack.element, backNavigation, route)
    }
}
