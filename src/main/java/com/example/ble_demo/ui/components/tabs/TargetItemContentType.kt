/*
 * Adapts a per-device content-type function to an index-based one by looking up items[index]
 * before calling it.
 */
package com.example.ble_demo.ui.components.tabs

import com.example.ble_demo.ble.BleDevice

internal class TargetItemContentType(
    private val contentType: (BleDevice) -> Any?,
    private val items: List<BleDevice>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
