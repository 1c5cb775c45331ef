/*
 * Renders MpptDataDisplay as a full-width lazy-list item that combines Bluetooth data with the
 * mppt part of the controller data, the product capabilities and a language.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.ui.components.cards.MpptDataDisplay
import com.example.ble_demo.utils.ProductCapabilities

class MpptDataItem(
    private val bluetoothData: BluetoothSolarData,
    private val controllerData: SolarControllerData,
    private val productCapabilities: ProductCapabilities,
    private val language: String
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Only controllerData.mppt is handed on, so the other parts of SolarControllerData do not
        // reach the display, and fillMaxWidth makes it span the list's width.
        MpptDataDisplay(
            bluetoothData = bluetoothData,
            mpptData = controllerData.mppt,
            productCapabilities = productCapabilities,
            language = language,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
