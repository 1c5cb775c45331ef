/*
 * Renders VoltageChart as a full-width lazy-list item from realtime data points and a language.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.example.ble_demo.data.RealtimeDataPoint
import com.example.ble_demo.ui.components.VoltageChart

class VoltageChartItem(
    private val voltagePoints: List<RealtimeDataPoint>,
    private val language: String
) {
    /**
     * Unlike PowerChartItem, the constructor takes no callback, so selections made in this chart
     * never reach the caller, and only the points and the language differ between instances.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // The window is fixed at 60 seconds and selection events are dropped.
        VoltageChart(
            realtimeDataPoints = voltagePoints,
            modifier = Modifier.fillMaxWidth(),
            language = language,
            windowSeconds = 60,
            onSelected = { }
        )
    }
}
