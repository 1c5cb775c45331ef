/*
 * Renders one scan result per lazy-list index, giving each DeviceItem a click callback bound to
 * its own device.
 */
package com.example.ble_demo.ui.components.tabs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.ble_demo.ble.BleDevice
import com.example.ble_demo.ui.components.items.DeviceItem

class DeviceScanItemContent(
    private val items: List<BleDevice>,
    private val onDeviceClick: (BleDevice) -> Unit
) {
    @Composable
    operator fun invoke(scope:LazyItemScope, index:Int) {

        // The index must lie within items, or the list lookup throws.
        val item = items[index]
        // Kept across recompositions until the callback or device changes.
        val onClick = remember(onDeviceClick, item) { { onDeviceClick(item) } }
        DeviceItem(device = item, onClick = onClick)
    }
}
