/*
 * Renders PowerChart as a full-width lazy-list item from realtime data points, a language, product
 * capabilities and an MPPT test status, and sends the chart's selections back out through a string
 * command callback.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.data.RealtimeDataPoint
import com.example.ble_demo.model.MpptTestStatus
import com.example.ble_demo.ui.components.PowerChart
import com.example.ble_demo.utils.ProductCapabilities

/**
 * The chart receives mpptTestStatus as its status each time the item is invoked, so it shows
 * whatever status the caller supplied when it built this item.
 */
class PowerChartItem(
    private val bluetoothData: BluetoothSolarData,
    private val powerPoints: List<RealtimeDataPoint>,
    private val language: String,
    private val productCapabilities: ProductCapabilities,
    private val mpptTestStatus: MpptTestStatus,
    private val onSendCommand: (String) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Commands from the chart are sent as plain strings through onSendCommand.
        PowerChart(
            realtimeDataPoints = powerPoints,
            modifier = Modifier.fillMaxWidth(),
            language = language,
            productCapabilities = productCapabilities,
            status = mpptTestStatus,
            onSelected = onSendCommand
        )
    }
}
