/*
 * Draws the header of the target-devices section in a filtered lazy list. It passes
 * TargetDeviceHeader the size of filteredDevices.targetDevices and the language. The body may be
 * skipped when the composer is skipping.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.example.ble_demo.ble.FilteredDeviceList

internal class FilteredTargetHeaderItem(
    private val filteredDevices: FilteredDeviceList,
    private val language: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, composer: Composer = currentComposer, changed: Int = 0) {
        @Suppress("NAME_SHADOWING") var changed = changed
        // Only a changed value with 0x10 set and 0x1 clear allows the skip. With the default 0 the
        // masked value is 0, so the header is drawn.
        if ((changed and 0x11) == 16) {
            if (composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
        }
        if (isTraceInProgress()) {
            traceEventStart(-1163645400, changed, -1, "com.example.ble_demo.ui.screens.FilteredDeviceScanTab.<anonymous>.<anonymous>.<anonymous> (BluetoothManagerPage.kt:208)")
        }
        // The size is read from filteredDevices on each run, so a list built after construction is
        // counted.
        TargetDeviceHeader(
            filteredDevices.targetDevices.size,
            language
        )
        if (isTraceInProgress()) traceEventEnd()
    }
}
