/*
 * Lets a caller trigger goBack with no arguments; the back stack and the two state holders stay
 * captured in this object.
 */
package com.quanevan.lxlovo.top

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref

class GoBackRef22(
    private val backStack: Ref.ObjectRef<SnapshotStateList<Route>>,
    private val backNavigationState: MutableState<Boolean>,
    private val routeState: MutableState<Route>,
) : () -> Unit {
    override fun invoke() {
        // backStack.element is dereferenced per call rather than stored, so a later reassignment
        // of the Ref reaches goBack.
        goBack(backStack.element, backNavigationState, routeState)
    }
}
