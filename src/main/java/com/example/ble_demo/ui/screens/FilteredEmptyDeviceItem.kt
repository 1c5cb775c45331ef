/*
 * Draws the placeholder row of a filtered lazy list by calling EmptyDeviceView with the stored
 * language. It may skip only when the composer is already skipping.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class FilteredEmptyDeviceItem(
    private val language: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, composer: Composer = currentComposer, changed: Int = 0) {
        @Suppress("NAME_SHADOWING") var changed = changed
        // Skipping needs the caller to set 0x10 and clear 0x1 in changed. With the default 0, 0
        // and 0x11 gives 0, not 16, so EmptyDeviceView runs.
        if ((changed and 0x11) == 16) {
            if (composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
        }
        if (isTraceInProgress()) {
            traceEventStart(-1754827132, changed, -1, "com.example.ble_demo.ui.screens.FilteredDeviceScanTab.<anonymous>.<anonymous>.<anonymous> (BluetoothManagerPage.kt:202)")
        }
        EmptyDeviceView(language)
        if (isTraceInProgress()) traceEventEnd()
    }
}
