/*
 * Maps a list index to a list key by applying the given function to the device at that index.
 */
package com.example.ble_demo.ui.screens

import com.example.ble_demo.ble.BleDevice

internal class DeviceScanKey(
    private val key: (BleDevice) -> Any,
    private val items: List<BleDevice>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
