/*
 * Adapts a MutableState dialog flag to SystemStatusSection, which takes a value and a change
 * callback. The Bluetooth data, language and command sender are passed through unchanged.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.ble_demo.ble.BluetoothSolarData

/**
 * Content composable for the System Status item
 */
class SystemStatusItemContent(
    private val bluetoothData: BluetoothSolarData,
    private val language: String,
    private val onSendCommand: (String) -> Unit,
    private val showPwmFreqDialog: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading showPwmFreqDialog.value here subscribes this composition to the state. A write
        // made through the change callback then recomposes the section with the new flag.
        SystemStatusSection(
            bluetoothData = bluetoothData,
            language = language,
            onSendCommand = onSendCommand,
            showPwmFreqDialog = showPwmFreqDialog.value,
            onShowPwmFreqDialogChange = { showPwmFreqDialog.value = it }
        )
    }
}
