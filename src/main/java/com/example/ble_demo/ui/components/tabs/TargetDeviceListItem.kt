/*
 * Draws one lazy-list row: the device at the given index goes to TargetDeviceItem along with the
 * language and a click handler bound to that device.
 */
package com.example.ble_demo.ui.components.tabs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.ble_demo.ble.BleDevice
import com.example.ble_demo.ui.components.items.TargetDeviceItem

internal class TargetDeviceListItem(
    private val items: List<BleDevice>,
    private val onDeviceClick: (BleDevice) -> Unit,
    private val language: String
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Index must be in 0 until items.size, otherwise this throws.
        val device = items[index]
        TargetDeviceItem(
            device,
            { onDeviceClick(device) },
            language
        )
    }
}
