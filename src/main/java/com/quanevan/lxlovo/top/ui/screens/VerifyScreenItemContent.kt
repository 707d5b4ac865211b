package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.quanevan.lxlovo.top.data.VerifyApplication

class VerifyScreenItemContent(
    val items: List<VerifyApplication>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemsScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Record which parameters changed since the last composition
        if ((dirty and 6) == 0) {
            // The composer is asked only when the caller left these bits unset: 4 means changed, 2
            // means unchanged.
            dirty = dirty or if (composer.changed(itemsScope)) 4 else 2
        }
        if ((dirty and 48) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skips only when both itemsScope and index are marked unchanged and the composer allows
        // skipping.
        if (!((dirty and 147) == 146 && composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // index must lie within items, or the lookup throws.
            val application = items[index]
            // A replace group wraps the row, so its slots are tracked as one group.
            composer.startReplaceGroup(729860125)
            ApplicationRow(application, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
