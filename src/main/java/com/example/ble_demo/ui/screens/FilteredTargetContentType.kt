/*
 * Maps a list index to a content type by applying the given function to the device at that index.
 */
package com.example.ble_demo.ui.screens

import com.example.ble_demo.ble.BleDevice

internal class FilteredTargetContentType(
    private val contentType: (BleDevice) -> Any?,
    private val items: List<BleDevice>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
