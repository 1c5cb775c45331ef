/*
 * Draws the header above the other-devices section of a filtered lazy list. It passes
 * OtherDevicesHeader the size of filteredDevices.otherDevices, the showOtherDevices flag, the
 * toggle callback and the language. The header may be skipped only when the composer is skipping.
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

internal class FilteredOtherDevicesHeaderItem(
    private val filteredDevices: FilteredDeviceList,
    private val onToggleOtherDevices: () -> Unit,
    private val language: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, composer: Composer = currentComposer, changed: Int = 0) {
        @Suppress("NAME_SHADOWING") var changed = changed
        // The skip requires changed to hold 0x10 without 0x1. With the default 0 the test fails,
        // so the header is composed from filteredDevices as it stands.
        if ((changed and 0x11) == 16) {
            if (composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
        }
        if (isTraceInProgress()) {
            traceEventStart(-57579361, changed, -1, "com.example.ble_demo.ui.screens.FilteredDeviceScanTab.<anonymous>.<anonymous>.<anonymous> (BluetoothManagerPage.kt:223)")
        }
        // The count and the flag are read on each run of this body, not at construction.
        OtherDevicesHeader(
            filteredDevices.otherDevices.size,
            filteredDevices.showOtherDevices,
            onToggleOtherDevices,
            language
        )
        if (isTraceInProgress()) traceEventEnd()
    }
}
