/*
 * Draws one row of the other-devices section in a filtered lazy list. It records whether the scope
 * and index changed in the changed flags and may return early when the composer skips. Otherwise
 * it takes the device at the index and keeps a click action stored for it. It then passes the
 * device, the action and the language to OtherDeviceItem.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.example.ble_demo.ble.BleDevice
import com.example.ble_demo.ui.components.items.OtherDeviceItem

internal class FilteredOtherItemContent(
    private val items: List<BleDevice>,
    private val onDeviceClick: (BleDevice) -> Unit,
    private val language: String,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer = currentComposer,
        changed: Int = 0
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        @Suppress("NAME_SHADOWING") var changed = changed
        // These checks fill in only the bits the caller left at zero. For example, with changed =
        // 0 and the scope new while the index is the same, the result is 4 or 0x10 = 0x14.
        if ((changed and 6) == 0) changed = changed or if (composer.changed(scope)) 4 else 2
        if ((changed and 0x30) == 0) changed = changed or if (composer.changed(index)) 0x20 else 0x10
        // Nothing above sets 0x80, so the early return depends on the caller supplying it. With
        // changed = 0 the masked value is at most 0x24 and never equals 0x92.
        if ((changed and 0x93) == 0x92) {
            if (composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // An index outside items makes this lookup throw.
        val device = items[index]
        composer.startReplaceGroup(1616773982)
        composer.startReplaceGroup(1853272342)
        // The click handler is only re-created when its inputs change.
        val actionKey = composer.changed(onDeviceClick) or composer.changedInstance(device)
        var rememberedAction = composer.rememberedValue()
        // When the callback and the device instance are unchanged and a value is already stored,
        // the earlier action is passed on.
        if (actionKey || rememberedAction == Composer.Empty) {
            rememberedAction = FilteredOtherClickAction(onDeviceClick, device)
            composer.updateRememberedValue(rememberedAction)
        }
        composer.endReplaceGroup()
        OtherDeviceItem(device, rememberedAction as () -> Unit, language)
        composer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}
