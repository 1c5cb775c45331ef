/*
 * Wraps SystemTimeSettings as a lazy list item. It forwards the Bluetooth data, language and
 * command callback, and takes the time from the controller data.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.SolarControllerData

/**
 * Content composable for the System Time item
 */
class SystemTimeItemContent(
    private val controllerData: SolarControllerData,
    private val bluetoothData: BluetoothSolarData,
    private val onSendCommand: (String) -> Unit,
    private val language: String
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Only the systemTime field of controllerData is passed on. The rest of the controller
        // data is not used here.
        SystemTimeSettings(
            systemTime = controllerData.systemTime,
            bluetoothData = bluetoothData,
            onSendCommand = onSendCommand,
            language = language
        )
    }
}
