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
    @Composable
    operator fun LazyItemScope.invoke() {
        // The scroll position is fixed at 60 and change events are dropped, so any scroll the
        // chart reports is never kept.
        VoltageChart(
            realtimeDataPoints = voltagePoints,
            modifier = Modifier.fillMaxWidth(),
            language = language,
            windowSeconds = 60,
            onSelected = { }
        )
    }
}
