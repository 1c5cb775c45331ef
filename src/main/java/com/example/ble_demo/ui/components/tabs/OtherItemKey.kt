/*
 * Turns a per-device key function into an index lookup, and the index must lie within items.
 */
package com.example.ble_demo.ui.components.tabs

import com.example.ble_demo.ble.BleDevice

internal class OtherItemKey(
    private val key: (BleDevice) -> Any,
    private val items: List<BleDevice>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
