package com.quanevan.lxlovo.top

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.AppPrefs
import com.quanevan.lxlovo.top.data.MeData
import com.quanevan.lxlovo.top.data.User

// Composable lambda that forwards the captured state to the main shell.
class MainActivityLambda28(
    private val client: ApiClient,
    private val prefs: AppPrefs,
    private val tab: MainTab,
    private val user: User,
    private val me: MeData,
    private val flag5: Boolean,
    private val value6: Int,
    private val value7: Int,
    private val value8: Int,
    private val snackbarState: SnackbarHostState,
    private val flag10: Boolean,
    private val action11: () -> Any?,
    private val handler12: (Any?) -> Any?,
    private val action13: () -> Any?,
    private val action14: () -> Any?,
    private val action15: () -> Any?,
    private val action16: () -> Any?,
    private val action17: () -> Any?,
    private val action18: () -> Any?,
    private val action19: () -> Any?,
    private val action20: () -> Any?,
    private val action21: () -> Any?,
    private val action22: () -> Any?,
    private val action23: () -> Any?,
    private val action24: () -> Any?,
    private val action25: () -> Any?,
    private val action26: () -> Any?,
    private val action27: () -> Any?,
    private val handler28: (Any?) -> Any?,
    private val handler29: (Any?) -> Any?,
    private val handler30: (Any?) -> Any?,
    private val action31: () -> Any?,
    private val action32: () -> Any?,
    private val action33: () -> Any?,
    private val action34: () -> Any?,
    private val action35: () -> Any?,
    private val handler36: (Any?) -> Any?,
    private val pair37: (Any?, Any?) -> Any?,
    private val value38: Int,
    private val value39: Int,
    private val value40: Int,
    private val value41: Int,
) : @Composable () -> Unit {
    // Arguments follow MainShell's parameter order exactly. Most callbacks share the type
    // () -> Any?, so swapping two still compiles but wires the wrong action.
    @Composable
    override fun invoke() {
        MainShell(client, prefs, tab, user, me, flag5, value6, value7, value8, snackbarState, flag10, { action11() }, { handler12(it) }, { action13() }, { action14() }, { action15() }, { action16() }, { action17() }, { action18() }, { action19() }, { action20() }, { action21() }, { action22() }, { action23() }, { action24() }, { action25() }, { action26() }, { action27() }, { handler28(it) }, { handler29(it) }, { handler30(it) }, { action31() }, { action32() }, { action33() }, { action34() }, { action35() }, { handler36(it) }, { a, b -> pair37(a, b) })
    }
}
