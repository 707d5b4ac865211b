/*
 * Turns goBack into a plain `() -> Unit` callback that reuses the back stack holder, navigation
 * flag and route state captured at construction.
 */
package com.quanevan.lxlovo.top

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref

internal class GoBackAction2(
    private val backStack: Ref.ObjectRef<SnapshotStateList<Route>>,
    private val backNavigation: MutableState<Boolean>,
    private val route: MutableState<Route>
) : () -> Unit {
    override fun invoke() { goBack(backStack.element, backNavigation, route) }
}
